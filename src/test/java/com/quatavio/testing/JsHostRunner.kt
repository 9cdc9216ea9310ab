package com.quatavio.testing

import com.facebook.react.ReactRootView
import com.welnomex.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start command (README): starts the app under Robolectric, then reads JS calls from the file
 * named by -Djs.calls, one per line (`<Module> <method> <JSON array of arguments>`; `#` starts a
 * comment), sends each through the running host as the RN bridge would, and prints each answer and
 * every event native code emits. Views: `view create <tag> <Component> [props]`, `view props <tag>
 * <props>`, `view command <tag> <command> [args]` (props a JSON object, args a JSON array).
 */
@RunWith(RobolectricTestRunner::class)
class JsHostRunner {
  @Test
  fun run() {
    val js = JsHost().start()
    println("host: loaded bundle ${js.host.loadedBundleURL}")
    val root: ReactRootView? = js.activity.reactDelegate?.reactRootView
    println("activity: ${MainActivity::class.java.simpleName} shows component ${root?.jsModuleName}")
    val splash = MainActivity::class.java.getDeclaredField("splashView").apply { isAccessible = true }.get(js.activity) as android.view.View?
    println("splash: ${if (splash?.isAttachedToWindow == true) "shown over the root view until JS calls rnloaded" else "none"}")
    var printed = 0
    fun printEvents() {
      while (printed < js.events.size) {
        val (name, data) = js.events[printed++]
        println("  event $name ${JsHost.toJson(data)}")
      }
    }
    val file = System.getProperty("js.calls")?.takeIf { it.isNotEmpty() } ?: return
    for (line in File(file).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
      println("> $line")
      if (line.startsWith("view ")) {
        val v = line.split(Regex("\\s+"), limit = 5)
        val result = runCatching {
          when (v[1]) {
            "create" -> js.createView(v[2].toInt(), v[3], v.getOrElse(4) { "{}" }).javaClass.simpleName
            "props" -> js.updateView(v[2].toInt(), line.split(Regex("\\s+"), limit = 4)[3])
            else -> js.viewCommand(v[2].toInt(), v[3], v.getOrElse(4) { "[]" })
          }
        }
        printEvents()
        println(result.fold({ "  ok ${if (it is String) it else ""}".trimEnd() }, { "  error ${it.message}" }))
        continue
      }
      val parts = line.split(Regex("\\s+"), limit = 3)
      val answer = js.call(parts[0], parts.getOrElse(1) { "" }, parts.getOrElse(2) { "[]" })
      printEvents()
      println("  ${answer.kind} ${answer.json()}")
    }
    js.idle()
    printEvents()
  }
}
