/*
 * Pairs the upload strategy for custom events with a cache count.
 */
package telemetry.log

data class CustomEventConfig(
  val uploadStrategy: AegisUploadStrategy,
  val cacheCount: Int,
)
