package com.quatavio.testing

import android.os.Looper
import com.facebook.react.bridge.BaseJavaModule
import com.facebook.react.bridge.JSCallListener
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.runtime.ReactHostImpl
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.components.qrcodeview.QRCodeView
import com.quatavio.context.HostingContext
import com.quatavio.modules.upgrade.BundleSwapManager
import com.quatavio.modules.upgrade.UpgradeContext
import java.lang.reflect.Modifier
import com.welnomex.MainActivity
import com.welnomex.MainApplication
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays the JS side of the app under Robolectric: starts MainApplication and MainActivity as the
 * system does, then calls native modules by their JS names through the running host, and records
 * every answer and every event native code sends to JS.
 */
class JsHost {
  val app: MainApplication = RuntimeEnvironment.getApplication() as MainApplication
  lateinit var activityController: ActivityController<MainActivity>
  val events = mutableListOf<Pair<String, Any?>>()

  val activity: MainActivity get() = activityController.get()
  val host: ReactHostImpl get() = app.reactHost as ReactHostImpl
  /** The context of the host whose root view MainActivity shows now: the JS that calls (bundle switches change it). */
  val shown: ReactContext get() = activity.reactDelegate?.currentReactContext ?: host.currentReactContext!!
  val registry: NativeModuleRegistry get() = shown.getNativeModuleRegistry()

  fun start(): JsHost {
    resetProcessState()
    activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    listen(host.currentReactContext!!)
    return this
  }

  /** Records in [events] (or hands to [sink]) what native code sends to the JS of [context] (another bundle's host, say). */
  fun listen(context: ReactContext, sink: (Pair<String, Any?>) -> Unit = { events.add(it) }) {
    context.addJSCallListener(JSCallListener { module, method, args ->
      sink(when (method) {
        "emit" -> Pair(args[0] as String, args.getOrNull(1))
        // a view event (RCTEventEmitter.receiveEvent(tag, name, event)): its name and event
        "receiveEvent" -> Pair(args[1] as String, args[2])
        else -> Pair("$module.$method", args.getOrNull(0))
      })
    })
  }

  /**
   * A cold start: the activity ends, the process-wide state goes, and MainApplication (a new
   * UpgradeContext and host) and MainActivity start again on the same files and settings.
   */
  fun coldStart(): JsHost {
    if (!activity.isDestroyed) activityController.pause().stop().destroy()
    idle()
    for ((field, create) in listOf("upgradeContextLazy" to "createUpgradeContext", "reactHostLazy" to "createReactHost")) {
      val make = MainApplication.Companion::class.java.getDeclaredMethod(create, MainApplication::class.java)
      make.isAccessible = true
      set(app, field, lazy { make.invoke(MainApplication.Companion, app) })
    }
    events.clear()
    return start()
  }

  private fun field(name: String, cls: Class<*>) = cls.getDeclaredField(name).apply { isAccessible = true }

  private fun get(owner: Any?, name: String, cls: Class<*> = owner!!.javaClass): Any? = field(name, cls).get(owner)

  private fun set(owner: Any?, name: String, value: Any?, cls: Class<*> = owner!!.javaClass) = field(name, cls).set(owner, value)

  fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
  }

  /** Runs the main looper (while background work goes on) until [done] holds or timeoutMs pass. */
  fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done() && System.currentTimeMillis() < end) {
      idle()
      Thread.sleep(10)
    }
    return done()
  }

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = registry.getModule(name) as T

  /** One answer to a JS call: how it was settled and the JSON value it carried. */
  data class Answer(val kind: String, val value: Any?) {
    fun json(): String = if (value == null) "null" else (toJson(value)).toString()
    val map: JSONObject get() = JSONObject(json())
  }

  /** The running host's context, which modules are created with. */
  val context: com.facebook.react.bridge.ReactApplicationContext
    get() = host.currentReactContext as com.facebook.react.bridge.ReactApplicationContext

  /** Calls module.method with JSON arguments and waits (running the main looper) until it is answered. */
  fun call(module: String, method: String, argsJson: String = "[]", timeoutMs: Long = 10_000, step: () -> Unit = {}): Answer =
    call({ reply -> registry.callFunction(module, method, JSONArray(argsJson), reply) }, timeoutMs, step)

  /**
   * The same call on a module instance (created as its package creates it, with [context] or another
   * bundle host's context), from the JS of the host whose context it was created with.
   */
  fun call(module: NativeModule, method: String, argsJson: String = "[]", timeoutMs: Long = 10_000, step: () -> Unit = {}): Answer {
    val own = if (module is BaseJavaModule) get(module, "mReactApplicationContext", BaseJavaModule::class.java) else null
    val from = ((own as ReactContext?) ?: context).getNativeModuleRegistry()
    return call({ reply -> from.callFunction(module, method, JSONArray(argsJson), reply) }, timeoutMs, step)
  }

  /** [step] runs on each turn of the wait: there a test can move the clock or play a device's part. */
  private fun call(send: (NativeModuleRegistry.JSReply) -> Unit, timeoutMs: Long, step: () -> Unit): Answer {
    var answer: Answer? = null
    val reply = object : NativeModuleRegistry.JSReply {
      override fun onReturn(value: Any?) { answer = Answer("return", value) }
      override fun onResolve(value: Any?) { answer = Answer("resolve", value) }
      override fun onReject(error: ReadableMap) { answer = Answer("reject", error) }
      override fun onCallback(args: Array<Any?>) { answer = Answer("callback", args.toList()) }
    }
    try {
      send(reply)
    } catch (e: RuntimeException) {
      return Answer("error", e.message)
    }
    val end = System.currentTimeMillis() + timeoutMs
    while (answer == null && System.currentTimeMillis() < end) {
      idle()
      step()
      Thread.sleep(10)
    }
    idle()
    return answer ?: Answer("pending", null)
  }

  /** The answer of a call made with [start], once it is settled (null until then). */
  class Pending : NativeModuleRegistry.JSReply {
    @Volatile var answer: Answer? = null
    override fun onReturn(value: Any?) { answer = Answer("return", value) }
    override fun onResolve(value: Any?) { answer = Answer("resolve", value) }
    override fun onReject(error: ReadableMap) { answer = Answer("reject", error) }
    override fun onCallback(args: Array<Any?>) { answer = Answer("callback", args.toList()) }
  }

  /**
   * Calls module.method like [call] but returns at once, without running the main looper: for
   * answers that wait on something else (another app, a page, a later call).
   */
  fun start(module: NativeModule, method: String, argsJson: String = "[]"): Pending {
    val pending = Pending()
    registry.callFunction(module, method, JSONArray(argsJson), pending)
    return pending
  }

  /** Runs the main looper until [pending] is settled or the time is up. */
  fun await(pending: Pending, timeoutMs: Long = 10_000): Answer {
    val end = System.currentTimeMillis() + timeoutMs
    while (pending.answer == null && System.currentTimeMillis() < end) {
      idle()
      Thread.sleep(10)
    }
    idle()
    return pending.answer ?: Answer("pending", null)
  }

  val uiManager get() = registry.getUIManager()

  /** Creates a view of a JS component, as the renderer does; props as a JSON object. */
  fun createView(tag: Int, component: String, propsJson: String = "{}"): android.view.View {
    val view = uiManager.createView(tag, component, JavaOnlyMap.fromJSON(JSONObject(propsJson)), -1)
    idle()
    return view
  }

  /** Lets JS create views of a view manager whose package isn't listed yet, as its package would. */
  fun addViewManager(viewManager: com.facebook.react.uimanager.ViewManager<*, *>) {
    registry.addViewManager(viewManager)
  }

  fun updateView(tag: Int, propsJson: String) {
    uiManager.synchronouslyUpdateViewOnUIThread(tag, JavaOnlyMap.fromJSON(JSONObject(propsJson)))
    idle()
  }

  fun viewCommand(tag: Int, command: String, argsJson: String = "[]") {
    uiManager.dispatchCommand(tag, command, JavaOnlyArray.fromJSON(JSONArray(argsJson)))
    idle()
  }

  /** Puts view [childTag] into view [parentTag] as its last child, as RN's manageChildren does. */
  fun addChild(parentTag: Int, childTag: Int) {
    val at = (uiManager.resolveView(parentTag) as android.view.ViewGroup).childCount
    uiManager.manageChildren(parentTag, null, null, JavaOnlyArray.of(childTag), JavaOnlyArray.of(at), null)
    idle()
  }

  companion object {
    /**
     * Robolectric gives each test a new Application but keeps static state: the app's singletons
     * are put back to what a new process has, so no test sees an earlier test's hosts and files
     * (FileProvider's roots too, else they point into an earlier test's data dir).
     */
    fun resetProcessState() {
      resetUpgradeContext()
      val roots = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache")
      (roots.apply { isAccessible = true }.get(null) as MutableMap<*, *>).let { synchronized(it) { it.clear() } }
      resetStatics(BundleSwapManager::class.java)
      resetStatics(KtxActivityManger::class.java)
      resetStatics(QRCodeView::class.java)
      resetStatics(Class.forName("com.quatavio.base.lifecycle.OrientationLockState"))
      val hosting = HostingContext.context
      val fresh = hosting.javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
      for (f in hosting.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !AppClockRunner.robolectrics(it) }) {
        f.isAccessible = true
        f.set(hosting, f.get(fresh))
      }
    }

    private fun resetStatics(cls: Class<*>) {
      for (f in cls.declaredFields) {
        val mod = f.modifiers
        if (!Modifier.isStatic(mod) || f.name == "INSTANCE") continue
        f.isAccessible = true
        val value = f.get(null)
        val final = AppClockRunner.declaredFinal(f)
        when {
          value is MutableCollection<*> -> value.clear()
          value is MutableMap<*, *> -> value.clear()
          final || value is java.util.concurrent.Executor -> Unit
          f.type == Boolean::class.javaPrimitiveType -> f.setBoolean(null, false)
          !f.type.isPrimitive -> f.set(null, null)
        }
      }
    }

    /** Drops the UpgradeContext singleton, as a cold start of the process does. */
    fun resetUpgradeContext() {
      UpgradeContext::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
      val prefs = UpgradeContext::class.java.getDeclaredField("prefsCache")
      (prefs.apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun toJson(value: Any?): Any? = when (value) {
      null -> JSONObject.NULL
      is com.facebook.react.bridge.ReadableMap -> JSONObject(com.facebook.react.bridge.JavaOnlyMap.from(value).toString())
      is com.facebook.react.bridge.ReadableArray -> JSONArray(com.facebook.react.bridge.JavaOnlyArray.from(value).toString())
      is List<*> -> JSONArray(value.map { toJson(it) })
      is Number -> if (value.toDouble() == Math.rint(value.toDouble())) value.toLong() else value
      else -> value
    }
  }
}
