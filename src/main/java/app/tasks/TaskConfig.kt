package app.tasks

/**
 * The configuration TaskRegistry keeps per active task id.
 */
class TaskConfig
