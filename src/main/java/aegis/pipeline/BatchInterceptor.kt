/*
 * Holds custom event requests until cacheCount of them have gathered, then releases all at once.
 * With strategy 1 or empty input, the list passes through unchanged.
 */
package aegis.pipeline

import aegis.filter.UploadLogRequest
import telemetry.log.Interceptor2
import telemetry.log.LogSessionConfig
import java.util.concurrent.CopyOnWriteArrayList

internal class BatchInterceptor(aegisConfig: LogSessionConfig) : Interceptor2 {
    private val pending = CopyOnWriteArrayList<UploadLogRequest>()
    private val config = aegisConfig.customEventConfig
    override fun intercept(request: List<UploadLogRequest>): List<UploadLogRequest> {
        var result = request
        // strategy 1 sends every request straight away
        request.takeIf {
            it.isNotEmpty() && config.uploadStrategy.uploadStrategy != 1
        }?.let {
            pending.addAll(it)
            result = when {
                // With cacheCount 5, three pending plus two new reach 5, so all five go on.
                pending.size >= config.cacheCount -> {
                    pending.toList().also { pending.clear() }
                }
                else -> emptyList()
            }
        }
        return result
    }
}
