/*
 * Declares a singleton object that holds no members and no state.
 */
package com.easy.mvvmlibrary.util

object CacheUtils {
}
