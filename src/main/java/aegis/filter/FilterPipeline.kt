/*
 * Passes each submitted request through four interceptors in a fixed order, each stage receiving
 * the list the previous one returned; the final list is discarded.
 */
package aegis.filter

import telemetry.log.LogSessionConfig
import telemetry.log.Logcat

internal class FilterPipeline(aegisConfig: LogSessionConfig, logcat: Logcat) {
    private val interceptors = listOf(
        WhiteListInterceptor(aegisConfig),
        LogcatInterceptor(logcat),
        CacheInterceptor(aegisConfig),
        UploadLogInterceptor(aegisConfig)
    )

    private fun runChain(list: List<UploadLogRequest>) {
        interceptors.fold(list) { request, i ->
            i.intercept(request)
        }
    }

    fun submit(request: UploadLogRequest) {
        runChain(listOf(request))
    }
}
