package com.quatavio.testing

import android.os.Looper
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactContext
import com.quatavio.modules.upgrade.BundleSwapManager
import com.welnomex.MainActivity
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The start command (README): starts the app under Robolectric, then reads JS calls from the file
 * named by -Djs.calls, one per line (`<Module> <method> <JSON array of arguments>`; `#` starts a
 * comment), sends each through the host MainActivity shows as the RN bridge would, and prints each
 * answer and every event native code emits to any bundle's JS. Views: `view create <tag> <Component>
 * [props]`, `view props <tag> <props>`, `view command <tag> <command> [args]`. The system's, the
 * devices' and the user's part: `wait <ms>`, `coldstart`, `permission grant|deny`, `back`, `tap <text or id
 * name>`, `screen`, `screenshot <image file>`, `printer <address>`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowSppDevice::class, ShadowSppAdapter::class, ShadowAppServices::class, ShadowActivityStarts::class])
class JsHostRunner {
  private lateinit var js: JsHost
  private val out = java.util.Collections.synchronizedList(mutableListOf<String>())
  private val listened = mutableSetOf<ReactContext>()
  private val asks = ArrayDeque<SystemPart.Ask>()
  private val pending = mutableListOf<Pair<String, JsHost.Pending>>()
  private var splashShown = false
  private var toasts = 0
  private var lineNo = 0
  /** The value of the last answer: JS passes it on as `\$last` in a later call's arguments. */
  private var last = "null"

  private fun splash(): android.view.View? =
    MainActivity::class.java.getDeclaredField("splashView").apply { isAccessible = true }.get(js.activity) as android.view.View?

  /** The app on screen as a device shows it: MainActivity in front, with window focus. */
  private fun started() {
    js.activityController.windowFocusChanged(true)
    Activities.begin(js.activityController)
    js.idle()
    println("host: loaded bundle ${js.host.loadedBundleURL}")
    val root: ReactRootView? = js.activity.reactDelegate?.reactRootView
    println("activity: ${MainActivity::class.java.simpleName} shows component ${root?.jsModuleName}")
    splashShown = splash()?.isAttachedToWindow == true
    println("splash: ${if (splashShown) "shown over the root view until JS calls rnloaded" else "none"}")
    listened.clear()
    report()
  }

  /** What happened since the last line: events of every bundle's JS, late answers, the system's doings. */
  private fun report() {
    js.idle()
    for (context in listOf(js.shown) + BundleSwapManager.getQueueSnapshot().mapNotNull { it.reactHost?.i() }) {
      if (!listened.add(context)) continue
      val bundle = BundleSwapManager.getQueueSnapshot().firstOrNull { it.reactHost?.i() === context }?.bundleCode ?: "main"
      js.listen(context) { (name, data) -> out.add("  event [$bundle] $name ${JsHost.toJson(data)}") }
    }
    Activities.handleStarts().forEach { out.add("  system: $it") }
    for (ask in Activities.newAsks()) {
      asks.add(ask)
      out.add("  system: asks for ${ask.request.requestedPermissions.joinToString()}")
    }
    if (toasts < ShadowToast.shownToastCount()) out.add("  toast: ${ShadowToast.getTextOfLatestToast()}")
    toasts = ShadowToast.shownToastCount()
    Activities.destroyFinished()
    js.idle()
    for (p in pending.filter { it.second.answer != null }) {
      out.add("  answer to ${p.first}: ${p.second.answer!!.kind} ${p.second.answer!!.json()}")
      pending.remove(p)
    }
    val shown = splash()?.isAttachedToWindow == true
    if (splashShown && !shown) out.add("  splash: removed")
    splashShown = shown
    synchronized(out) { out.forEach(::println); out.clear() }
  }

  /** Moves the clock by [ms], running what falls due on the way (background work runs meanwhile). */
  private fun passTime(ms: Long) {
    var left = ms
    while (left > 0) {
      val step = minOf(left, 10)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      left -= step
      Thread.sleep(1)
      report()
    }
  }

  private fun call(line: String) {
    val parts = line.split(Regex("\\s+"), limit = 3)
    val answer = JsHost.Pending()
    try {
      val args = parts.getOrElse(2) { "[]" }.replace("\$last", last)
      js.registry.callFunction(parts[0], parts.getOrElse(1) { "" }, JSONArray(args), answer)
    } catch (e: RuntimeException) {
      report()
      println("  error ${e.message}")
      return
    }
    val got = js.await(answer, 5_000)
    report()
    if (got.kind == "pending") {
      pending.add("${parts[0]}.${parts.getOrElse(1) { "" }} (line $lineNo)" to answer)
      println("  pending (answered later as line $lineNo)")
    } else {
      println("  ${got.kind} ${got.json()}")
      last = got.value.let { if (it is String) JSONObject.quote(it) else got.json() }
    }
  }

  @Test
  fun run() {
    Activities.deviceUp()
    js = JsHost().start()
    SystemPart.knowRawClips()
    MediaStoreProvider.install()
    System.getProperty("printer.spp")?.takeIf { it.isNotEmpty() }?.let { SppPrinters.forRun(it.split(",")) }
    started()
    val file = System.getProperty("js.calls")?.takeIf { it.isNotEmpty() } ?: return
    for (raw in File(file).readLines()) {
      lineNo++
      val line = raw.trim()
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val word = line.split(Regex("\\s+"), limit = 2)
      val rest = word.getOrElse(1) { "" }
      when (word[0]) {
        "view" -> {
          val v = line.split(Regex("\\s+"), limit = 5)
          val result = runCatching {
            when (v[1]) {
              "create" -> js.createView(v[2].toInt(), v[3], v.getOrElse(4) { "{}" }).javaClass.simpleName
              "props" -> js.updateView(v[2].toInt(), line.split(Regex("\\s+"), limit = 4)[3])
              else -> js.viewCommand(v[2].toInt(), v[3], v.getOrElse(4) { "[]" })
            }
          }
          report()
          println(result.fold({ "  ok ${if (it is String) it else ""}".trimEnd() }, { "  error ${it.message}" }))
        }
        "wait" -> passTime(rest.toLong())
        "coldstart" -> {
          ShadowAppServices.services.clear()
          Activities.endProcess()
          asks.clear()
          js.coldStart()
          started()
        }
        "permission" -> {
          val ask = asks.removeFirstOrNull()
          if (ask != null) SystemPart.answer(ask, rest == "grant").also { Activities.promptAnswered() }
          else if (!Activities.answerBluetooth(rest == "grant")) println("  no permission is asked for")
          report()
        }
        "tap" -> {
          val tapped = SystemPart.tap(rest)
          report()
          if (!tapped) println("  nothing shows \"$rest\"")
        }
        "back" -> {
          if (!Activities.back()) println("  no window to press Back on")
          report()
        }
        "screen" -> SystemPart.screen().forEach { println("  $it") }
        "screenshot" -> {
          println("  saved ${MediaStoreProvider.screenshot(File(rest))}")
          repeat(50) { js.idle(); Thread.sleep(10) }
          report()
        }
        "printer" -> println(SppPrinters.received(rest).prependIndent("  "))
        else -> call(line)
      }
    }
    report()
    for ((name, _) in pending) println("unanswered: $name")
    for (address in SppPrinters.printers) println(SppPrinters.received(address))
  }
}
