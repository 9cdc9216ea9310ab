package com.quatavio.testing

import android.app.Activity
import android.app.Instrumentation
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.provider.MediaStore
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import java.time.Duration
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowSystemClock

/**
 * Robolectric's Instrumentation, which also tells [Activities] who started each activity (the result goes
 * back there) and with what request code. Use with `@Config(shadows = [ShadowActivityStarts::class])`.
 */
@Implements(Instrumentation::class)
class ShadowActivityStarts : ShadowInstrumentation() {
  @Implementation
  override fun execStartActivity(
    who: Context?, contextThread: IBinder?, token: IBinder?, target: Activity?, intent: Intent, requestCode: Int, options: Bundle?
  ): Instrumentation.ActivityResult? {
    Activities.started(Activities.Start(who as? Activity, null, intent, requestCode))
    return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options)
  }

  /** A start from a framework fragment: [target] names the fragment that gets the result. */
  @Implementation
  override fun execStartActivity(
    who: Context?, contextThread: IBinder?, token: IBinder?, target: String?, intent: Intent, requestCode: Int, options: Bundle?
  ): Instrumentation.ActivityResult? {
    Activities.started(Activities.Start(who as? Activity, target, intent, requestCode))
    return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options)
  }
}

/**
 * The system's activity manager for a run (Robolectric only records starts): an activity of the app's
 * manifest that the app starts is created from its intent and put on top, the one below pauses (and stops,
 * unless the new one is translucent) and loses window focus; Back goes to the window on top; an activity
 * that finished is destroyed (its windows go), its result goes to the activity that started it for a result,
 * and the one below comes back to the front. The system's prompt to turn Bluetooth on waits for the user.
 */
object Activities {
  /** A start as the app asked for it: from which activity (and fragment), the intent, the request code (-1: no result). */
  class Start(val from: Activity?, val who: String?, val intent: Intent, val requestCode: Int)

  /** An activity on the stack, as the system runs it. */
  private class Running(val controller: ActivityController<out Activity>, val start: Start?) {
    val activity: Activity get() = controller.get()
    var resumed = true
    var stopped = false
  }

  private val starts: MutableList<Start> = Collections.synchronizedList(mutableListOf())
  /** Bottom (MainActivity) to top. */
  private val stack = mutableListOf<Running>()
  private val bluetoothPrompts = ArrayDeque<Start>()
  private val asks = mutableListOf<SystemPart.Ask>()
  /** The system's prompts (permissions, Bluetooth) open over the top activity. */
  private var prompts = 0
  private val app get() = RuntimeEnvironment.getApplication()

  /** The app's (cold) start: [main] alone, resumed and focused. */
  fun begin(main: ActivityController<out Activity>) {
    forget()
    stack.add(Running(main, null))
  }

  /** No activity, start, prompt or request of the process is left. */
  private fun forget() {
    stack.clear()
    starts.clear()
    bluetoothPrompts.clear()
    asks.clear()
    prompts = 0
  }

  /** The permission prompts the system has opened since the last call (each for a request the activity has made). */
  fun newAsks(): List<SystemPart.Ask> = asks.toList().also { asks.clear() }

  /** The process ends (a cold start): its activities end, top first (MainActivity too, if it is still there). */
  fun endProcess() {
    for (r in stack.reversed()) {
      if (r.resumed) r.controller.pause()
      if (!r.stopped) r.controller.stop()
      r.controller.destroy()
      closeWindows(r.activity)
    }
    forget()
  }

  /** A prompt of the system's opens over the top activity (a dialog-like screen of its own): the top pauses and loses focus. */
  fun prompted() {
    prompts++
    val top = stack.lastOrNull() ?: return
    if (top.resumed) {
      top.controller.pause()
      top.resumed = false
    }
    top.controller.windowFocusChanged(false)
  }

  /** The user answered a prompt of the system's (after its result went to the app): with none left, the top comes back. */
  fun promptAnswered() {
    prompts = maxOf(0, prompts - 1)
    if (prompts == 0) stack.lastOrNull()?.let { front(it) }
  }

  /**
   * The app asks the system to start [start]; what the user sees of it is told at once (the permission or
   * Bluetooth prompt asked for, another app's or the system's screen), the app's own activities open at [handleStarts].
   */
  internal fun started(start: Start) {
    starts.add(start)
    val intent = start.intent
    when {
      intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> if (start.from != null && !granted(intent))
        AppProcess.tell("system: asks for ${intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty().joinToString()}")
      intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE -> AppProcess.tell("system: asks to turn Bluetooth on")
      ownActivity(intent) == null -> AppProcess.tell("system: starts $intent")
    }
  }

  /**
   * Opens the app's activities started since the last call, the camera app for a video capture ([CameraApp]), and
   * the system's prompts (permission prompts come by [newAsks]).
   */
  fun handleStarts() {
    while (true) {
      val start = synchronized(starts) { starts.removeFirstOrNull() } ?: break
      val intent = start.intent
      when {
        intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> start.from?.let { from ->
          val perms = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
          val ask = SystemPart.Ask(from, ShadowActivity.PermissionsRequest(perms, start.requestCode), start.who ?: "")
          // permissions the app holds all are granted at once, with no prompt
          if (granted(intent)) SystemPart.answer(ask, true)
          else asks.add(ask).also { prompted() }
        }
        intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE -> {
          bluetoothPrompts.add(start)
          prompted()
        }
        intent.action == MediaStore.ACTION_VIDEO_CAPTURE -> open(CameraApp::class.java, start)
        else -> ownActivity(intent)?.let { open(it, start) }
      }
    }
  }

  /** Whether the app holds every permission the request [intent] asks for. */
  private fun granted(intent: Intent): Boolean = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty()
    .all { app.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

  /** The app's own activity that [intent] names (an alias gives its target); MainActivity's restarts are not opened here. */
  @Suppress("UNCHECKED_CAST")
  private fun ownActivity(intent: Intent): Class<out Activity>? {
    if (intent.component?.packageName != app.packageName) return null
    val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo ?: return null
    val name = info.targetActivity ?: info.name
    if (name == stack.firstOrNull()?.activity?.javaClass?.name) return null
    return runCatching { Class.forName(name) as Class<out Activity> }.getOrNull()
  }

  private fun translucent(activity: Activity): Boolean =
    activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent)).run { getBoolean(0, false).also { recycle() } }

  /** As the system starts an activity: the top pauses, the new one comes up with focus, the old one stops if covered. */
  private fun open(cls: Class<out Activity>, start: Start) {
    val below = stack.lastOrNull()
    if (below != null && below.resumed) {
      below.controller.pause()
      below.resumed = false
    }
    val controller = Robolectric.buildActivity(cls, start.intent).create()
    val running = Running(controller, start)
    stack.add(running)
    if (controller.get().isFinishing) {
      running.resumed = false
      return
    }
    controller.start().postCreate(null).resume().visible().topActivityResumed(true).windowFocusChanged(true)
    if (below != null) {
      below.controller.windowFocusChanged(false)
      if (!translucent(controller.get()) && !below.stopped) {
        below.controller.stop()
        below.stopped = true
      }
    }
  }

  /**
   * Destroys every activity that has finished, top first: its result goes to the activity that started it
   * for a result, and the activity below comes back (restarted if stopped, resumed, focused).
   */
  fun destroyFinished() {
    for (r in stack.reversed().filter { it.activity.isFinishing }) {
      val wasTop = stack.last() === r
      stack.remove(r)
      if (r.resumed) r.controller.pause()
      r.start?.takeIf { it.requestCode >= 0 }?.let { result(it, shadowOf(r.activity).resultCode, shadowOf(r.activity).resultIntent) }
      if (wasTop) stack.lastOrNull()?.let { front(it) }
      if (!r.stopped) r.controller.stop()
      r.controller.destroy()
      closeWindows(r.activity)
    }
  }

  /** Hands the result of [start] to the activity that started it for a result, unless it is gone. */
  private fun result(start: Start, code: Int, data: Intent?) {
    start.from?.takeIf { !it.isDestroyed }?.let { shadowOf(it).internalCallDispatchActivityResult(start.who, start.requestCode, code, data) }
  }

  private fun front(r: Running) {
    if (r.activity.isFinishing || prompts > 0) return
    if (r.stopped) r.controller.restart()
    if (!r.resumed) r.controller.resume().topActivityResumed(true)
    r.controller.windowFocusChanged(true)
    r.resumed = true
    r.stopped = false
  }

  /** Removes the windows (dialogs, popups) an activity left open, as the system does when it is destroyed. */
  private fun closeWindows(activity: Activity) {
    val windows = WindowManagerGlobal.getInstance()
    for (view in windows.viewRootNames.mapNotNull { windows.getRootView(it) }) {
      var context: Context? = view.context
      while (context is ContextWrapper && context !is Activity) context = context.baseContext
      if (context === activity) runCatching { activity.windowManager.removeViewImmediate(view) }
    }
  }

  /** The user presses Back: the key goes to the window on top (a dialog, or else the top activity). */
  fun back(): Boolean {
    val window = SystemPart.topWindow() ?: return false
    window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
    window.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
    return true
  }

  /**
   * The user answers the system's prompt to turn Bluetooth on: allowed turns the adapter on and answers
   * RESULT_OK, refused answers RESULT_CANCELED. False when no such prompt is open.
   */
  fun answerBluetooth(allow: Boolean): Boolean {
    val start = bluetoothPrompts.removeFirstOrNull() ?: return false
    if (allow) shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    result(start, if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
    promptAnswered()
    return true
  }

  /**
   * The device has been up a while when the app starts (Robolectric's clock starts near 0): the clock since
   * boot (elapsedRealtime) is [up] on, the part the device spent awake (uptimeMillis, which the loopers run
   * by) [awake].
   */
  fun deviceUp(up: Duration = Duration.ofHours(3), awake: Duration = Duration.ofMinutes(40)) {
    ShadowSystemClock.advanceBy(awake)
    ShadowSystemClock.simulateDeepSleep(up - awake)
  }
}
