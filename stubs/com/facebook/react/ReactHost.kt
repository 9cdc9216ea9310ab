// Stand-in for React Native's ReactHost (the bridgeless host).
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.ReactContext
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.runtime.internal.bolts.Task

interface ReactHost {
  val currentReactContext: ReactContext?

  fun onHostResume(activity: Activity?)

  fun onHostPause(activity: Activity?)

  fun onHostDestroy(activity: Activity?)

  fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface

  fun onBackPressed(): Boolean

  fun destroy(reason: String, ex: Exception?): Task<Void?>

  fun reload(reason: String): Task<Void?>

  fun invalidate()

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  fun onNewIntent(intent: Intent)

  fun addReactInstanceEventListener(listener: ReactInstanceEventListener)

  fun removeReactInstanceEventListener(listener: ReactInstanceEventListener)
}
