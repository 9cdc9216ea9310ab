/*
 * Exposes a React Native bridge module named by NAME with two methods callable from JavaScript.
 * multiply passes its arguments and promise to a new BaseModule. downloadApk builds an update
 * intent and starts UpdateService.
 */
package com.ixnoren

import android.util.Log
import com.base.BaseModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.ixnoren.update.UpdateService
import com.altelin.Ktx

class VersionUpdateModule(reactContext:ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  var reactContext = reactContext
  var TAG: String? = javaClass.simpleName
  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun multiply(a: Double, b: Double, promise: Promise) {
    BaseModule(reactContext).multiply(a, b, promise)
  }

  @ReactMethod
  fun downloadApk(apkUrl: String, updateContent: String, forceUpdate: Boolean, manual: Boolean) {
    Log.i(TAG, "downloadApk: ")
    // Returns right after starting the service, with no promise or callback, so JavaScript gets no
    // download result from this call.
    Ktx.app.startService(UpdateService.getUpdateIntent(Ktx.app, apkUrl, updateContent, forceUpdate, manual))
  }

  companion object {
    const val NAME = "VersionUpdate"
  }
}
