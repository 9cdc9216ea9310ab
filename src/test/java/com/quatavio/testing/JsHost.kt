package com.quatavio.testing

import android.os.Looper
import com.facebook.react.bridge.JSCallListener
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.NativeModuleRegistry
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.runtime.ReactHostImpl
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
    newProcess()
    activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
    idle()
    host.i()!!.addJSCallListener(JSCallListener { module, method, args ->
      events.add(when (method) {
        "emit" -> Pair(args[0] as String, args.getOrNull(1))
        // a view event (RCTEventEmitter.receiveEvent(tag, name, event)): its name and event
        "receiveEvent" -> Pair(args[1] as String, args[2])
        else -> Pair("$module.$method", args.getOrNull(0))
      })
    })
    return this
  }

  /**
   * Each test is a new process for the program (Robolectric keeps statics from test to test): the
   * activities, the upgrade context (which holds the app's files folder) and the bundle shown (its
   * host) of the last one go.
   */
  private fun newProcess() {
    com.quatavio.base.lifecycle.KtxActivityManger.finishAllActivity()
    com.quatavio.modules.upgrade.UpgradeContext::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    com.quatavio.modules.upgrade.BundleSwapManager::class.java.getDeclaredField("topView").apply { isAccessible = true }.set(null, null)
  }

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

  private fun call(send: (NativeModuleRegistry.JSReply) -> Unit, timeoutMs: Long): Answer =
    Pending(send).await(timeoutMs)

  /**
   * Sends module.method and returns at once, while what it starts (a dialog, a request) goes on;
   * [Pending.await] then runs the main looper until the call is answered.
   */
  fun send(module: NativeModule, method: String, argsJson: String = "[]"): Pending =
    Pending { reply -> registry.callFunction(module, method, JSONArray(argsJson), reply) }

  /** A JS call sent to native code: [answer] is set when native code settles it. */
  inner class Pending(send: (NativeModuleRegistry.JSReply) -> Unit) {
    @Volatile var answer: Answer? = null
      private set

    init {
      val reply = object : NativeModuleRegistry.JSReply {
        override fun onReturn(value: Any?) { answer = Answer("return", value) }
        override fun onResolve(value: Any?) { answer = Answer("resolve", value) }
        override fun onReject(error: ReadableMap) { answer = Answer("reject", error) }
        override fun onCallback(args: Array<Any?>) { answer = Answer("callback", args.toList()) }
      }
      try {
        send(reply)
      } catch (e: RuntimeException) {
        answer = Answer("error", e.message)
      }
    }

    fun await(timeoutMs: Long = 10_000): Answer {
      val end = System.currentTimeMillis() + timeoutMs
      while (answer == null && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(10)
      }
      idle()
      return answer ?: Answer("pending", null)
    }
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
