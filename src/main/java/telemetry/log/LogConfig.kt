/*
 * Holds one upload strategy for each of the debug, info, error and fatal levels.
 */
package telemetry.log

data class LogConfig(
  val debug: AegisUploadStrategy,
  val info: AegisUploadStrategy,
  val error: AegisUploadStrategy,
  val fatal: AegisUploadStrategy,
)
