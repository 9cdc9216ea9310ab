/*
 * Lets an activity be told when React Native reports it has loaded.
 */
package com.quatavio.modules.bridge

interface RNLoadedCallback {
    fun rnLoaded()
}
