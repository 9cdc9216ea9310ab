// Stand-in for React Native's ReactHostImpl: a bridgeless host. It loads the bundle its delegate names
// (the JS isn't run), makes the modules of its packages reachable by name, and reports the context as
// ready to its listeners.
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.runtime.internal.bolts.Task
import java.util.concurrent.CopyOnWriteArrayList

class ReactHostImpl(
    private val context: Context,
    private val reactHostDelegate: ReactHostDelegate,
    private val componentFactory: ComponentFactory,
    private val allowPackagerServerAccess: Boolean,
    private val useDevSupport: Boolean,
) : ReactHost {
  private val listeners = CopyOnWriteArrayList<ReactInstanceEventListener>()
  private var startTask: Task<Void?>? = null
  @Volatile private var reactContext: ReactApplicationContext? = null
  @Volatile private var activity: Activity? = null

  /** The bundle the running instance loaded, as its loader named it. */
  var loadedBundleURL: String? = null
    private set

  /**
   * Runs on the calling thread and its task is complete before it returns, whereas React Native's
   * host builds its instance on background executors.
   */
  @Synchronized
  fun start(): Task<Void?> {
    startTask?.let { return it }
    val task = Task<Void?>()
    startTask = task
    try {
      val ctx = ReactApplicationContext(context)
      val url = reactHostDelegate.jsBundleLoader.loadScript(ctx)
      Log.i(TAG, "Loaded JS bundle $url (main module ${reactHostDelegate.jsMainModulePath})")
      ctx.initializeWithInstance(NativeModuleRegistry(ctx, reactHostDelegate.reactPackages))
      loadedBundleURL = url
      reactContext = ctx
      task.setResult(null)
      UiThreadUtil.runOnUiThread {
        activity?.let { ctx.onHostResume(it) }
        listeners.forEach { it.onReactContextInitialized(ctx) }
      }
    } catch (e: Exception) {
      Log.e(TAG, "ReactHost start failed", e)
      task.setError(e)
    }
    return task
  }

  override val currentReactContext: ReactContext?
    get() = reactContext

  override fun onHostResume(activity: Activity?) {
    this.activity = activity
    if (activity != null) reactContext?.onHostResume(activity)
  }

  /**
   * The activity argument is ignored here, whereas React Native's host checks it against its
   * current activity.
   */
  override fun onHostPause(activity: Activity?) {
    reactContext?.onHostPause()
  }

  override fun onHostDestroy(activity: Activity?) {
    if (this.activity === activity) {
      this.activity = null
      reactContext?.onHostDestroy()
    }
  }

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
      ReactSurface(this, context, moduleName, initialProps)

  override fun onBackPressed(): Boolean {
    val ctx = reactContext ?: return false
    ctx.emitDeviceEvent("hardwareBackPress", null)
    return true
  }

  /**
   * Returns an already completed task, whereas React Native's host tears its instance down
   * asynchronously.
   */
  @Synchronized
  override fun destroy(reason: String, ex: Exception?): Task<Void?> {
    Log.i(TAG, "Destroying host: $reason")
    reactContext?.destroy()
    reactContext = null
    loadedBundleURL = null
    startTask = null
    return Task.forResult(null)
  }

  override fun reload(reason: String): Task<Void?> {
    destroy(reason, null)
    return start()
  }

  override fun invalidate() {
    destroy("invalidate", null)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    reactContext?.onActivityResult(activity, requestCode, resultCode, data)
  }

  override fun onNewIntent(intent: Intent) {
    val a = activity ?: return
    reactContext?.onNewIntent(a, intent)
  }

  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.add(listener)
  }

  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
    listeners.remove(listener)
  }

  private companion object {
    const val TAG = "ReactHost"
  }
}
