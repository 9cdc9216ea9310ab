/*
 * Exposes a network-access bridge module to JavaScript. Each of its three methods resolves its
 * promise at once with an empty string and does no other work.
 */
package com.quatavio.modules.networkaccess

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.quatavio.NativeNetworkAccessCheckerModuleSpec

class NativeNetworkAccessCheckerModule(private val reactContext: ReactApplicationContext) :
    NativeNetworkAccessCheckerModuleSpec(reactContext) {

    /**
     * A null promise is skipped by the safe call.
     */
    override fun startMonitorNetworkPermission(promise: Promise?) {
        promise?.resolve("")
    }

    override fun openAppSettings(promise: Promise?) {
        promise?.resolve("")
    }

    override fun isNetworkRestricted(promise: Promise?) {
        promise?.resolve("")
    }

}
