/*
 * Groups a session id with the user, log, custom event and upload settings. version is a body
 * property, so it stays out of equals, hashCode and copy.
 */
package telemetry.log

data class AegisConfig(
  val sessionId: String,
  val userConfig: AegisUserConfig,
  val logConfig: LogConfig,
  val customEventConfig: CustomEventConfig,
  val uploadConfig: UploadConfig,
) {
  private val version = "1"
}
