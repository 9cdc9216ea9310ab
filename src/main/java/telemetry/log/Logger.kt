/*
 * Singleton that builds an AegisConfig from init's user config plus the settings from
 * ConfigProvider2. It then sends each log line through a FilterPipeline as an UploadLogRequest
 * carrying a numeric level. init must run first, and any log call before it throws from
 * checkInitialized. The levels passed are 1 for verbose, 2 for debug and 4 for info.
 */
package telemetry.log

import aegis.filter.FilterPipeline
import aegis.filter.UploadLogRequest
import aegis.pipeline.InterceptorChain

object Logger {
  private lateinit var aegisConfig: AegisConfig
  private var initialized = false
  private val platformDependency: PlatformDependency = DiagnosticLogger.platformDependency()
  /**
   * These settings are read when the object is first touched, before init runs, so init supplies
   * only the user part.
   */
  private val logConfig = ConfigProvider2.logConfig()
  private val uploadConfig = ConfigProvider2.uploadConfig()
  private val customEventConfig = ConfigProvider2.customEventConfig()
  private lateinit var uploadLogChain: FilterPipeline
  private lateinit var reporter: InterceptorChain

  private fun checkInitialized() {
    if (!initialized) {
      throw Exception("please call init first")
    }
  }

  @JvmStatic
  fun logVerbose(tag: String, msg: String) {
    checkInitialized()
    uploadLogChain.submit(UploadLogRequest(tag, msg, 1))
  }

  @JvmStatic
  fun logInfo(tag: String, msg: String) {
    checkInitialized()
    uploadLogChain.submit(UploadLogRequest(tag, msg, 4))
  }

  @JvmStatic
  fun logDebug(tag: String, msg: String) {
    checkInitialized()
    uploadLogChain.submit(UploadLogRequest(tag, msg, 2))
  }

  @JvmStatic
  fun init(userConfig: AegisUserConfig) {
    initialized = true
    // The session id is milliseconds since the epoch as a decimal string, so each init call starts
    // a new session id.
    val sessionId = System.currentTimeMillis().toString()
    aegisConfig = AegisConfig(
      sessionId,
      userConfig,
      logConfig,
      customEventConfig,
      uploadConfig
    )
    uploadLogChain = FilterPipeline(aegisConfig, platformDependency)
    reporter = InterceptorChain(aegisConfig, platformDependency)
    DiagnosticLogger.logger()
      .d("aegis", "init done")
  }

  /**
   * Uses the fixed tag aegis and passes logLevel through without checking its range.
   */
  fun logWithLevel(msg : String, logLevel: Int) {
    checkInitialized()
    uploadLogChain.submit(UploadLogRequest("aegis", msg, logLevel))
  }
}
