/*
 * Holds one integer resource id paired with its string value.
 */
package com.quatavio.context

/**
 * Equality and hash use both fields, which stay mutable.
 */
data class ResItem(var resId: Int, var resValue: String)
