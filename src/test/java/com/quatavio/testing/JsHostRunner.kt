package com.quatavio.testing

import android.os.Looper
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.quatavio.modules.upgrade.BundleSwapManager
import com.welnomex.MainActivity
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPausedMessageQueue

/** The most real time one `wait` gives background work: a tenth of the waited time up to this (`wait 150000` gets it all). */
private const val MAX_REAL_WAIT = 15_000L

/**
 * The start command (README): starts the app under Robolectric, then reads JS calls from the file
 * named by -Djs.calls, one per line (`<Module> <method> <JSON array of arguments>`; `#` starts a
 * comment), sends each through the host MainActivity shows as the RN bridge would, and prints each
 * answer and every event native code emits to any bundle's JS. Views: `view create <tag> <Component>
 * [props]`, `view props <tag> <props>`, `view command <tag> <command> [args]`, `view add <parent> <child>`.
 * The system's, the devices' and the user's part: `wait <ms>`, `coldstart`, `permission grant|deny`,
 * `back`, `tap <text or id name>`, `screen`, `screenshot <image file>`, `printer <address>`; a page's
 * script: `page <name>.<method> <args>`, its requests `page camera|video`; JS's networking: `fetch <url> [headers]`.
 */
@RunWith(AppClockRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowSppDevice::class, ShadowSppAdapter::class, ShadowAppServices::class, ShadowWebPage::class, ShadowPrintScreen::class,
  ShadowDeviceLocation::class, ShadowMicRecorder::class, ShadowAppNotifications::class, ShadowAppProcess::class, ShadowActivityStarts::class,
  ShadowOldCamera::class, ShadowAppToasts::class, ShadowTextureSurfaces::class])
class JsHostRunner {
  private lateinit var js: JsHost
  private val asks = ArrayDeque<SystemPart.Ask>()
  private val pending = mutableListOf<Pair<String, JsHost.Pending>>()
  private var splashShown = false
  private val bundles = java.util.WeakHashMap<ReactContext, String>()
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
    report()
  }

  /** What happened since the last line: events of every bundle's JS, late answers, the system's doings. */
  private fun report() {
    js.idle()
    learnBundles()
    Display.follow(js.activityController)?.let { AppProcess.tell(it); js.idle() }
    Activities.handleStarts()
    asks.addAll(Activities.newAsks())
    MediaStoreProvider.tellSaved()
    Activities.destroyFinished()
    js.idle()
    // what the app and the system did, in the order it happened
    val out = AppProcess.notices().map { "  $it" }.toMutableList()
    for (p in pending.filter { it.second.answer != null }) {
      out.add("  answer to ${p.first}: ${p.second.answer!!.kind} ${p.second.answer!!.json()}")
      pending.remove(p)
    }
    val shown = splash()?.isAttachedToWindow == true
    // the app removed it: its activity is still there (when the activity ends, its window goes with the splash)
    if (splashShown && !shown && !js.activity.isFinishing) out.add("  splash: removed")
    splashShown = shown
    out.forEach(::println)
  }

  /**
   * Hears what native code sends to the JS of a host's [context] (any bundle's) from the moment it is made;
   * its events carry the bundle the host was made for, as the swap queue names it (the app's own host: main).
   */
  private fun listen(context: ReactContext) {
    if (context !is ReactApplicationContext) return
    js.listen(context) { (name, data) -> AppProcess.tell("event [${learnBundles()[context] ?: "main"}] $name ${JsHost.toJson(data)}") }
  }

  /** The bundle of each host's context seen in the swap queue so far (a host keeps it after it leaves the queue). */
  private fun learnBundles(): Map<ReactContext, String> = synchronized(bundles) {
    for (element in BundleSwapManager.getQueueSnapshot()) element.reactHost?.currentReactContext?.let { bundles.putIfAbsent(it, element.bundleCode) }
    bundles
  }

  /** The activity ends, the process goes (its services too), and the app starts again on the same files and settings. */
  private fun coldStart() {
    ShadowAppServices.services.clear()
    Activities.endProcess()
    asks.clear()
    js.coldStart()
    started()
  }

  /**
   * Moves the clock by [ms], running what falls due on the way; background work runs meanwhile, in real
   * time a tenth of each step (at least 1 ms), until the wait has given it [MAX_REAL_WAIT].
   */
  private fun passTime(ms: Long) {
    var left = ms
    var slept = 0L
    while (left > 0) {
      // 10 ms steps, so background work keeps pace; past the first 10 s, steps of a second
      val step = minOf(left, if (ms - left < 10_000) 10 else 1000)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      left -= step
      val nap = minOf(maxOf(1, step / 10), MAX_REAL_WAIT - slept)
      if (nap > 0) Thread.sleep(nap).also { slept += nap }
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
    RobolectricNoise.quiet()
    Activities.deviceUp()
    DeviceClock.setToWallTime()
    AppProcess.reset()
    js = JsHost()
    ReactContext.sCreated.add(java.util.function.Consumer(::listen))
    js.start()
    SystemPart.knowRawClips()
    MediaStoreProvider.install()
    val (paired, unpaired) = System.getProperty("printer.spp").orEmpty() to System.getProperty("printer.spp.new").orEmpty()
    if (paired.isNotEmpty() || unpaired.isNotEmpty()) SppPrinters.forRun(paired.split(","), unpaired.split(","))
    Sensors.forRun(System.getProperty("location")?.takeIf { it.isNotEmpty() })
    OldCamera.forRun(System.getProperty("camera.image"))
    started()
    val file = System.getProperty("js.calls")?.takeIf { it.isNotEmpty() } ?: return
    AppProcess.watchExits()
    // an exit of the app's process ends the line it came in; the app starts again, and the next line follows
    while (runCatching { lines(file) }.onFailure { if (!AppProcess.exited(it)) throw it }.isFailure) {
      println("  app: process exited")
      // what the process queued on its main thread dies with it
      Shadow.extract<ShadowPausedMessageQueue>(Looper.getMainLooper().queue).reset()
      coldStart()
    }
    report()
    for ((name, _) in pending) println("unanswered: $name")
    for (address in SppPrinters.printers) println(SppPrinters.received(address))
  }

  /** Exits end the JVM again, and no host is listened to once the run is over. */
  @After
  fun end() {
    AppProcess.stopWatching()
    ReactContext.sCreated.clear()
    OldCamera.forRun(null)
  }

  /** Plays the lines of the calls [file] after line [lineNo], each as it says. */
  private fun lines(file: String) {
    for (raw in File(file).readLines().drop(lineNo)) {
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
              "add" -> js.addChild(v[2].toInt(), v[3].toInt())
              else -> js.viewCommand(v[2].toInt(), v[3], v.getOrElse(4) { "[]" })
            }
          }
          report()
          println(result.fold({ "  ok ${if (it is String) it else ""}".trimEnd() }, { "  error ${it.message}" }))
        }
        "wait" -> passTime(rest.toLong())
        "coldstart" -> coldStart()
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
        "fetch" -> {
          val f = rest.split(Regex("\\s+"), limit = 2)
          val got = Fetch.send(js, f[0], f.getOrNull(1))
          report()
          got.forEach { println(it.prependIndent("  ")) }
        }
        "printer" -> println(SppPrinters.received(rest).prependIndent("  "))
        "page" -> {
          val said = WebPages.call(rest, js)
          report()
          println("  $said")
        }
        else -> call(line)
      }
    }
  }
}
