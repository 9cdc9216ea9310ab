/*
 * Sends JavaScript log calls to Android logging, tagged with the class's simple name. Errors go
 * through SentryLogcatAdapter and info goes through Log.i. A null message is logged as an empty
 * string.
 */
package com.quatavio.modules.log

import android.util.Log
import com.facebook.react.bridge.ReactApplicationContext
import com.quatavio.NativeLogModuleSpec
import io.sentry.android.core.SentryLogcatAdapter

class NativeLogModule(val reactContext: ReactApplicationContext) :
  NativeLogModuleSpec(reactContext) {

  override fun error(message: String?) {
    SentryLogcatAdapter.e(TAG, message ?: "")
  }

  override fun info(message: String?) {
    Log.i(TAG, message ?: "")
  }

  companion object {
    val TAG = NativeLogModule::class.simpleName
  }
}
