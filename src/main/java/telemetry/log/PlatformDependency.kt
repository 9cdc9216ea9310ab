/*
 * Implements Logcat by passing each tag and message unchanged to Android's Log at the same level.
 */
package telemetry.log

import android.util.Log

/**
 * Logcat on Android.
 */
class PlatformDependency : Logcat {
  override fun d(tag: String, msg: String) {
    Log.d(tag, msg)
  }

  override fun i(tag: String, msg: String) {
    Log.i(tag, msg)
  }

  override fun e(tag: String, msg: String) {
    Log.e(tag, msg)
  }
}
