// Stand-in for React Native's ReactHost (the bridgeless host). Where the code calls members by short
// names: i() currentReactContext, o() onHostResume, d() createSurface, c() onBackPressed, f() destroy.
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.ReactContext

interface ReactHost {
  fun i(): ReactContext?

  fun o(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  fun d(context: Context, moduleName: String, initialProps: Bundle?): F2.a_2

  fun c(): Boolean

  fun f(reason: String, ex: Exception?): Z2.n_2<Void?>

  fun reload(reason: String): Z2.n_2<Void?>

  fun invalidate()

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onNewIntent(intent: Intent)

  fun addReactInstanceEventListener(listener: ReactInstanceEventListener)

  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener)
}
