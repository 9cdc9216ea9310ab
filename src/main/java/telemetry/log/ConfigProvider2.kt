package telemetry.log

/**
 * Default configs of a logging session, and the log server's address (a setting: a server on this
 * machine unless set otherwise).
 *
 * Upload strategy: 1 sends at once, 2 waits in the cache (10 requests or 5 s). Error and fatal logs
 * go at once; debug and info logs are batched.
 */
object ConfigProvider2 {
  @JvmStatic
  var serverUrl: String = "http://localhost:8080/"

  fun logConfig(): LogConfig = LogConfig(
    debug = AegisUploadStrategy(2, isWhiteOnly = true, needStorage = false),
    info = AegisUploadStrategy(2, isWhiteOnly = true, needStorage = false),
    error = AegisUploadStrategy(1, isWhiteOnly = true, needStorage = true),
    fatal = AegisUploadStrategy(1, isWhiteOnly = true, needStorage = true),
  )

  fun uploadConfig(): UploadConfig = UploadConfig(null)

  fun customEventConfig(): CustomEventConfig =
    CustomEventConfig(AegisUploadStrategy(2, isWhiteOnly = false, needStorage = true), cacheCount = 10)
}
