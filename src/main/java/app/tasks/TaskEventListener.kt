package app.tasks

/**
 * Told by TaskRegistry when a task becomes active and when it finishes (on the UI thread).
 */
interface TaskEventListener {
  fun onTaskStart(taskId: Int)

  fun onTaskFinish(taskId: Int)
}
