/*
 * Tracks task ids, their configs and pending UI-thread runnables for one ReactContext, and tells
 * registered listeners when tasks start or finish. getInstance keeps one registry per context in a
 * WeakHashMap. The registry holds its context only through a WeakReference, so the cache entry can
 * be dropped once the context is unreachable. addListener and finishTask are synchronized on the
 * instance.
 */
package app.tasks

import android.util.SparseArray
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicInteger

internal class TaskRegistry private constructor(context: ReactContext) {
  private val contextRef: WeakReference<ReactContext> = WeakReference(context)
  /**
   * A copy-on-write set lets listeners be iterated on the UI thread while removeListener, which
   * takes no lock, changes the set.
   */
  private val listeners: MutableSet<TaskEventListener> = CopyOnWriteArraySet()
  private val nextId: AtomicInteger = AtomicInteger(0)
  private val activeTaskIds: MutableSet<Int> = CopyOnWriteArraySet()
  private val taskConfigs: MutableMap<Int, TaskConfig> = ConcurrentHashMap()
  private val pendingRunnables = SparseArray<Runnable>()

  @Synchronized
  fun addListener(listener: TaskEventListener) {
    listeners += listener
    // Replays onTaskStart for every task already active, so a listener added late sees the same
    // state as an early one.
    activeTaskIds.forEach { listener.onTaskStart(it) }
  }

  @Synchronized
  fun finishTask(taskId: Int) {
    // remove returns true only if the id was present, so finishing the same id twice notifies
    // listeners once.
    val wasActive = activeTaskIds.remove(taskId)
    taskConfigs.remove(taskId)
    cancelPendingRunnable(taskId)

    if (wasActive) {
      UiThreadUtil.runOnUiThread { notifyListeners(taskId) }
    }
  }

  fun hasActiveTasks(): Boolean = activeTaskIds.isNotEmpty()

  @Synchronized
  fun isTaskActive(taskId: Int) = taskId in activeTaskIds

  fun removeListener(listener: TaskEventListener) {
    listeners -= listener
  }

  /**
   * Runs only inside finishTask's lock, because SparseArray has no thread safety of its own.
   */
  private fun cancelPendingRunnable(taskId: Int) {
    val runnable = pendingRunnables[taskId]
    if (runnable != null) {
      UiThreadUtil.removeOnUiThread(runnable)
      pendingRunnables.remove(taskId)
    }
  }

  @Synchronized
  fun getTaskConfig(taskId: Int): TaskConfig = taskConfigs[taskId]
    ?: error("Tried to retrieve non-existent task config with id $taskId.")

  companion object {
    private val instanceCache = WeakHashMap<ReactContext, TaskRegistry>()

    fun getInstance(context: ReactContext): TaskRegistry {
      val instances = instanceCache

      return instances[context] ?: TaskRegistry(context).also { instances[context] = it }
    }

    private fun TaskRegistry.notifyListeners(taskId: Int) = listeners.forEach { it.onTaskFinish(taskId) }
  }
}
