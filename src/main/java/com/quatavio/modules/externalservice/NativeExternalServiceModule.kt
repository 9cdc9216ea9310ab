/*
 * Provides the spec's external-service setup calls on Android as empty methods. None of them
 * resolves or rejects the promise it is given, so nothing is reported back to the caller.
 */
package com.quatavio.modules.externalservice

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.quatavio.NativeExternalServiceModuleSpec

class NativeExternalServiceModule(reactContext: ReactApplicationContext) :
  NativeExternalServiceModuleSpec(reactContext) {

  override fun initWXApi(
    appId: String?,
    universalLink: String?,
    promise: Promise?,
  ) {
    // Android 上为 no-op
  }

  override fun initIQKeyboardManager(promise: Promise?) {
    // Android 上为 no-op
  }

  override fun initIFlySpeech(
    xunfeiAppId: String?,
    promise: Promise?,
  ) {
    // Android 上为 no-op
  }
}
