package com.quatavio.testing

import android.app.Notification
import android.app.NotificationManager
import android.widget.Toast
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.ForkJoinPool
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.ShadowToast

/** The end of the app's process (System.exit, Runtime.exit, Process.killProcess): no more of its code runs. */
class ProcessExit : Error("the app's process exited")

/**
 * The system's part around the app's process in a run: what its notifications show in the status bar,
 * what the run tells of the app and the system in the order it happens, and its exits. An exit throws [ProcessExit] out of the app's code up to the runner, which goes on
 * as after a cold start instead of the JVM ending.
 */
object AppProcess {
  private val notices = ConcurrentLinkedQueue<String>()
  private val shown = mutableMapOf<Pair<String?, Int>, String>()
  private var watching: SecurityManager? = null

  /**
   * From here on an exit of the process (System.exit, Runtime.exit) throws [ProcessExit] in the
   * calling code: the JVM (JDK 17, or a later one started with -Djava.security.manager=allow) lets
   * a SecurityManager refuse it.
   */
  fun watchExits() {
    ForkJoinPool.commonPool() // its threads are made before the manager exists, as ordinary ones
    watching = object : SecurityManager() {
      override fun checkPermission(perm: java.security.Permission?) {}
      override fun checkPermission(perm: java.security.Permission?, context: Any?) {}
      override fun checkExit(status: Int) {
        throw ProcessExit()
      }
    }
    System.setSecurityManager(watching)
  }

  /** Exits end the JVM again (the run is over). */
  fun stopWatching() {
    if (watching != null && System.getSecurityManager() === watching) System.setSecurityManager(null)
    watching = null
  }

  /** Whether [e] (or what it wraps) is the process's exit. */
  fun exited(e: Throwable): Boolean = generateSequence(e) { it.cause }.any { it is ProcessExit }

  /** What the status bar showed for the notification [id] changed: it is told as the user sees it. */
  @Synchronized
  fun posted(tag: String?, id: Int, notification: Notification) {
    val extras = notification.extras
    val text = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT))
      .joinToString(" / ")
    val before = shown.put(tag to id, text)
    if (before != text) tell("notification ${if (before == null) "posted" else "updated"} $id: $text")
  }

  /** The notification [id] (if the status bar showed it) is gone. */
  @Synchronized
  fun removed(tag: String?, id: Int) {
    val text = shown.remove(tag to id) ?: return
    tell("notification removed $id: $text")
  }

  /** All the app's notifications are gone. */
  @Synchronized
  fun removedAll() {
    shown.keys.toList().forEach { removed(it.first, it.second) }
  }

  /** Tells what the app or the system did (a notification, a toast, a start, an event to JS ...), as it happens. */
  fun tell(line: String) {
    notices.add(line)
  }

  /** What was told since the last look, in the order it happened. */
  fun notices(): List<String> = generateSequence { notices.poll() }.toList()

  /** A new run: nothing shown yet. */
  @Synchronized
  fun reset() {
    shown.clear()
    notices.clear()
  }
}

/** The status bar's side of the app's NotificationManager: what it posts, updates and removes is told to [AppProcess]. */
@Implements(NotificationManager::class)
class ShadowAppNotifications : ShadowNotificationManager() {
  @Implementation
  override fun notify(tag: String?, id: Int, notification: Notification) {
    super.notify(tag, id, notification)
    AppProcess.posted(tag, id, notification)
  }

  @Implementation
  override fun cancel(tag: String?, id: Int) {
    super.cancel(tag, id)
    AppProcess.removed(tag, id)
  }

  @Implementation
  override fun cancelAll() {
    super.cancelAll()
    AppProcess.removedAll()
  }
}

/** The system's side of the app's toasts: each one shown is told to [AppProcess]. */
@Implements(Toast::class)
class ShadowAppToasts : ShadowToast() {
  @Implementation
  override fun show() {
    super.show()
    AppProcess.tell("toast: ${ShadowToast.getTextOfLatestToast()}")
  }
}
