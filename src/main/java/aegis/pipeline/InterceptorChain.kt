/*
 * Holds the custom event stages in order: batching first, then upload.
 */
package aegis.pipeline

import telemetry.log.LogSessionConfig
import telemetry.log.Logcat

class InterceptorChain(aegisConfig: LogSessionConfig, logcat: Logcat) {
    private val interceptors = listOf(BatchInterceptor(aegisConfig), UploadInterceptor(aegisConfig,logcat))
}
