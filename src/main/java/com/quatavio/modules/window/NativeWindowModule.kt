/*
 * Implements the native window module spec; showWindow ignores props and resolves any given
 * promise with 1.
 */
package com.quatavio.modules.window

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.quatavio.NativeWindowModuleSpec

class NativeWindowModule(
    reactContext: ReactApplicationContext
) : NativeWindowModuleSpec(reactContext) {

    override fun showWindow(props: ReadableMap?, promise: Promise?) {
        promise?.resolve(1)
    }
}
