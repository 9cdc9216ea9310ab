// Stands in for kotlinx.coroutines' dispatcher and scope builders under the obfuscated name the code calls (d6.a).
@file:JvmName("a")

package d6

import java.util.concurrent.Executor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

/** Executor.asCoroutineDispatcher(). */
fun Executor.a(): CoroutineDispatcher = asCoroutineDispatcher()

/** CoroutineScope(context). */
fun a(context: CoroutineContext): CoroutineScope = CoroutineScope(context)
