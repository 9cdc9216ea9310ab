/*
 * Keeps upload requests whose level strategy has priority 2 in a shared list and passes priority 0
 * and 1 requests straight on. Partitioning starts a five second timer that logs at level 101 when
 * it fires. Any input holding a 101 request, or bringing the total to ten, releases the whole
 * list. The list and the running flag are touched by both intercept callers and the timer thread.
 */
package aegis.filter

import telemetry.log.DiagnosticLogger
import telemetry.log.Interceptor2
import telemetry.log.LogSessionConfig
import telemetry.log.Logger
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds back deferred requests until the timer fires or ten requests have gathered.
 */
internal class CacheInterceptor(private val config: LogSessionConfig) :
    Interceptor2 {

    private val cached = CopyOnWriteArrayList<UploadLogRequest>()

    private var timer: Timer? = null

    private var timerRunning = false

    /**
     * Acts only while a timer is pending, and clears the flag even when cancel throws, so a later
     * call can start a new timer.
     */
    private fun cancelTimer() {
        if (timerRunning) {
            try {
                timer?.cancel()
            } catch (e: IllegalStateException) {
                DiagnosticLogger.logcat().e(TAG, e.toString())
            }
            timerRunning = false
        }
    }

    private fun partition(list: List<UploadLogRequest>): List<UploadLogRequest> {
        val immediateList =
            list.filter { it.getPriority(config.logConfig) == 0 }
        val pendingList =
            list.filter { it.getPriority(config.logConfig) == 2 }
        val cacheList = list.filter { it.getPriority(config.logConfig) == 1 }
        // Priority 2 requests wait in the cache, and priority 0 and 1 requests go on at once.
        cached.addAll(pendingList)
        startTimer()
        return immediateList + cacheList
    }


    /**
     * While a timer is pending, later calls only log, so the delay runs from the first call after
     * the previous timer ended.
     */
    private fun startTimer() {
        if (timerRunning) {
            DiagnosticLogger.logcat().d(TAG, "request timer is running")
        } else {
            val newTimer = Timer()
            timer = newTimer
            newTimer.schedule(
                object : TimerTask() {
                    override fun run() {
                        Logger.logWithLevel("cache timer done,cur cache size:" + cached.size, 101)
                        newTimer.cancel()
                        // let the next request start a new timer
                        timerRunning = false
                    }
                },
                5 * 1000.toLong()
            )
            timerRunning = true
            DiagnosticLogger.logcat().d(TAG, "request timer start to run")
        }
    }

    override fun intercept(requestList: List<UploadLogRequest>): List<UploadLogRequest> {
        // level 101 is the cache timer's flush signal
        val hasFlag = requestList.any { it.logLevel == 101 }
        val mergedList = requestList.filter { it.logLevel != 101 }
        // With 7 cached and 3 new, 10 is not below 10, so all ten go on and the cache empties;
        // with 6 cached and 3 new, the new ones are partitioned.
        if (!hasFlag && cached.size + mergedList.size < 10) {
            return partition(mergedList)
        } else {
            cancelTimer()
            DiagnosticLogger.logcat().d(TAG, "request list size > 10,so go next.")
            return (mergedList + cached).also { cached.clear() }
        }
    }

    companion object {
        private const val TAG = "CacheInterceptor"
    }
}
