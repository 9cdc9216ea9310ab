// Stands in for kotlinx.coroutines' delay under the facade name the code calls (coroutines.Delays).
package coroutines

object Delays {
    /** kotlinx.coroutines.delay(timeMillis). */
    suspend fun delay(timeMillis: Long) = kotlinx.coroutines.delay(timeMillis)
}
