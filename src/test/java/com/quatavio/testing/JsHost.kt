package com.quatavio.testing

import android.os.Looper
import com.facebook.react.bridge.JSCallListener
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.runtime.ReactHostImpl
import com.quatavio.base.lifecycle.KtxActivityManger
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
  val registry: NativeModuleRegistry get() = host.i()!!.getNativeModuleRegistry()

  fun start(): JsHost {
    freshProcess()
    activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    host.i()!!.addJSCallListener(JSCallListener { module, method, args ->
      events.add(Pair(if (method == "emit") args[0] as String else "$module.$method", args.getOrNull(if (method == "emit") 1 else 0)))
    })
    return this
  }

  /**
   * A cold start: the activity ends, the process-wide state goes, and MainApplication (a new
   * UpgradeContext and host) and MainActivity start again on the same files and settings.
   */
  fun coldStart(): JsHost {
    activityController.pause().stop().destroy()
    idle()
    for ((field, create) in listOf("upgradeContextLazy" to "createUpgradeContext", "reactHostLazy" to "createReactHost")) {
      val make = MainApplication.Companion::class.java.getDeclaredMethod(create, MainApplication::class.java)
      make.isAccessible = true
      set(app, field, lazy { make.invoke(MainApplication.Companion, app) })
    }
    events.clear()
    return start()
  }

  /**
   * Robolectric runs every test in one JVM: drops what an earlier start left in the program's
   * singletons (upgrade and hosting state, the bundle hosts, the activity stack), as a new process
   * starts without it.
   */
  private fun freshProcess() {
    set(null, "instance", null, UpgradeContext::class.java)
    (get(null, "prefsCache", UpgradeContext::class.java) as MutableMap<*, *>).clear()
    val newHosting = HostingContext::class.java.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
    for (f in HostingContext::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }) {
      set(HostingContext.context, f.name, get(newHosting, f.name))
    }
    val swap = BundleSwapManager::class.java
    for (name in listOf("topView", "lastActivity", "miniPrevTop", "miniOverlay", "hiddenMini", "hiddenMiniOverlay", "hiddenMiniDestroyTask")) {
      set(null, name, null, swap)
    }
    set(null, "mainSurfacePaused", false, swap)
    for (name in listOf("runningQueue", "destroyQueue", "destroyedHosts")) (get(null, name, swap) as MutableCollection<*>).clear()
    (get(null, "mActivityList", KtxActivityManger::class.java) as MutableList<*>).clear()
  }

  private fun field(owner: Any?, name: String, cls: Class<*>) =
    cls.getDeclaredField(name).apply { isAccessible = true }

  private fun get(owner: Any?, name: String, cls: Class<*> = owner!!.javaClass): Any? = field(owner, name, cls).get(owner)

  private fun set(owner: Any?, name: String, value: Any?, cls: Class<*> = owner!!.javaClass) = field(owner, name, cls).set(owner, value)

  fun idle() {
    shadowOf(Looper.getMainLooper()).idle()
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
    get() = host.i() as com.facebook.react.bridge.ReactApplicationContext

  /** Calls module.method with JSON arguments and waits (running the main looper) until it is answered. */
  fun call(module: String, method: String, argsJson: String = "[]", timeoutMs: Long = 10_000): Answer =
    call({ reply -> registry.callFunction(module, method, JSONArray(argsJson), reply) }, timeoutMs)

  /** The same call on a module instance (created as its package creates it, with [context]). */
  fun call(module: NativeModule, method: String, argsJson: String = "[]", timeoutMs: Long = 10_000): Answer =
    call({ reply -> registry.callFunction(module, method, JSONArray(argsJson), reply) }, timeoutMs)

  private fun call(send: (NativeModuleRegistry.JSReply) -> Unit, timeoutMs: Long): Answer {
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

  fun updateView(tag: Int, propsJson: String) {
    uiManager.synchronouslyUpdateViewOnUIThread(tag, JavaOnlyMap.fromJSON(JSONObject(propsJson)))
    idle()
  }

  fun viewCommand(tag: Int, command: String, argsJson: String = "[]") {
    uiManager.dispatchCommand(tag, command, JavaOnlyArray.fromJSON(JSONArray(argsJson)))
    idle()
  }

  companion object {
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
