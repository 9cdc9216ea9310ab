/*
 * Echoes every request to logcat by level: 4 as error, 2 as info, and any other level, 8 included,
 * as debug. It then returns the same list, so later stages see it unchanged.
 */
package aegis.filter

import telemetry.log.Interceptor2
import telemetry.log.Logcat

internal class LogcatInterceptor(private val logcat: Logcat) : Interceptor2 {

    override fun intercept(requestList: List<UploadLogRequest>): List<UploadLogRequest> {
        requestList.forEach { requestItem ->
            when (requestItem.logLevel) {
                4 -> {
                    logcat.e(requestItem.tag, requestItem.msg)
                }
                2 -> {
                    logcat.i(requestItem.tag, requestItem.msg)
                }
                else -> {
                    logcat.d(requestItem.tag, requestItem.msg)
                }
            }
        }
        return requestList
    }
}
