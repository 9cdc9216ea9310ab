// Stands in for kotlinx.coroutines' launch builder under the obfuscated name the code calls (d6.h_2).
package d6

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object h_2 {
    /** scope.launch(block). */
    fun d(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job = scope.launch(block = block)
}
