// Stands in for kotlinx.coroutines' withTimeout under the facade name the code calls (coroutines.Timeouts).
package coroutines

import kotlinx.coroutines.CoroutineScope

object Timeouts {
    /** kotlinx.coroutines.withTimeout(timeMillis, block). */
    suspend fun <T> withTimeout(timeMillis: Long, block: suspend CoroutineScope.() -> T): T =
        kotlinx.coroutines.withTimeout(timeMillis, block)
}
