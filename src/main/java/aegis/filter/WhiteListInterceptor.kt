/*
 * Buffers requests until the white list lookup, started when the object is built, reports IN or
 * OUT. It then releases them together with new input, dropping those whose level strategy is
 * white-only when the status is not IN. Status changes to IN or OUT are logged at level 100, which
 * intercept strips from its input, and an ERROR status empties the buffer.
 */
package aegis.filter

import aegis.network.WhitelistLoader
import telemetry.log.DiagnosticLogger
import telemetry.log.Interceptor2
import telemetry.log.LogSessionConfig
import telemetry.log.Logger
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds requests until the white list status is known, then forwards the ones the log config lets through.
 */
internal class WhiteListInterceptor(aegisConfig: LogSessionConfig) : Interceptor2 {

    private val cached = CopyOnWriteArrayList<UploadLogRequest>()

    private val logConfig =aegisConfig.logConfig

    /**
     * Must stay below the buffer and above the init block, because properties initialize in order,
     * init calls this loader, and the listener may touch the buffer.
     */
    private val whiteListLoader = WhitelistLoader(listener = {
        DiagnosticLogger.logcat().d("aegis","white list status :${it.name}")
        when (it) {
            WhitelistLoader.WhiteListStatus.IN ->{
                Logger.logWithLevel("white list change to IN", FLAG_WHITE_LIST)
            }

            WhitelistLoader.WhiteListStatus.OUT ->{
                Logger.logWithLevel("white list change to OUT", FLAG_WHITE_LIST)
            }
            WhitelistLoader.WhiteListStatus.ERROR -> {
                cached.clear()
            }
            else -> {
            }
        }
    })

    init {
        whiteListLoader.checkWhiteList(aegisConfig)
    }

    override fun intercept(oringenRequestList: List<UploadLogRequest>): List<UploadLogRequest> {
        val input = oringenRequestList.filter { it.logLevel != FLAG_WHITE_LIST }
        if (whiteListLoader.whiteListStatus == WhitelistLoader.WhiteListStatus.ERROR) {
            cached.clear()
        } else if ((whiteListLoader.whiteListStatus == WhitelistLoader.WhiteListStatus.REQUESTING) || (whiteListLoader.whiteListStatus == WhitelistLoader.WhiteListStatus.NONE)) {
            cached.addAll(input)
            return emptyList()
        } else {
            // Cached requests follow the new input, so with 2 new and 3 cached, five are checked
            // and the buffer empties.
            return cached.toList().also { cached.clear() }.run {
                if (isNotEmpty()) {
                    input + this
                } else {
                    input
                }
            }.filterNotNull().filter {
                it.shouldUpload(logConfig, whiteListLoader.whiteListStatus == WhitelistLoader.WhiteListStatus.IN)
            }
        }
        return emptyList()
    }

    private companion object {
        const val FLAG_WHITE_LIST = 100
    }
}
