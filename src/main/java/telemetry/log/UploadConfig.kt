/*
 * Carries the thread pool for uploads, which may be null.
 */
package telemetry.log

import java.util.concurrent.ThreadPoolExecutor

data class UploadConfig(
  val threadPoolExecutor: ThreadPoolExecutor?
)
