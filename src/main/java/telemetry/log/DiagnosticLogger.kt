package telemetry.log

/**
 * The logger's own diagnostics go to the platform's logcat, never through the upload pipeline.
 */
object DiagnosticLogger {
  private val platform = PlatformDependency()

  fun platformDependency(): PlatformDependency = platform

  fun logger(): Logcat = platform

  fun logcat(): Logcat = platform
}
