/*
 * Declares MOD_NAME, a top-level string constant holding this module's name.
 */
package com.quatavio.modules.versionupdate

const val MOD_NAME = "versionState"
