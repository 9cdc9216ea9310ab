/*
 * Verifies that DispatcherTaskScope.single() runs launched coroutines one after another on one
 * background thread that is not the test thread.
 */
package com.quatavio.context

import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DispatcherTaskScopeTest {

    @Test
    fun launchedTasksRunInOrderOffTheCallingThread() {
        val seen = Collections.synchronizedList(mutableListOf<Int>())
        val threads = Collections.synchronizedSet(mutableSetOf<Thread>())
        // Counted down once per task, so a successful await means all three tasks ran before the
        // synchronized list and set are read; await returns false after five seconds.
        val done = CountDownLatch(3)
        for (i in 1..3) {
            DispatcherTaskScope.single().launch {
                seen.add(i)
                threads.add(Thread.currentThread())
                done.countDown()
            }
        }
        assertTrue(done.await(5, TimeUnit.SECONDS))
        // The order 1, 2, 3 matches launch order, which holds only if tasks start in the order
        // they were launched.
        assertEquals(listOf(1, 2, 3), seen)
        assertEquals(1, threads.size)
        assertNotEquals(Thread.currentThread(), threads.first())
    }
}
