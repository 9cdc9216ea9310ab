package telemetry.log

/**
 * Local log output, by level.
 */
interface Logcat {
  fun d(tag: String, msg: String)
  fun i(tag: String, msg: String)
  fun e(tag: String, msg: String)
}
