/*
 * Provides three independent single-thread executors, each also wrapped as a coroutine dispatcher
 * and scope. Work sent to one of them, whether as a Runnable or as a coroutine in its scope, runs
 * on that executor's single thread one piece at a time. The three run in parallel with each other.
 */
package com.quatavio.context

import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher

object DispatcherTaskScope {

  /**
   * Exposed so plain Runnables can share a thread with the matching scope.
   */
  val singleTaskExecutor: Executor = Executors.newSingleThreadExecutor()
  val downloadTaskExecutor: Executor = Executors.newSingleThreadExecutor()
  val reloadTaskExecutor: Executor = Executors.newSingleThreadExecutor()

  private val singleTaskDispatcher = singleTaskExecutor.asCoroutineDispatcher()
  private val singleThreadScope = CoroutineScope(singleTaskDispatcher)

  private val downloadTaskDispatcher = downloadTaskExecutor.asCoroutineDispatcher()
  private val downloadThreadScope = CoroutineScope(downloadTaskDispatcher)

  private val reloadTaskDispatcher = reloadTaskExecutor.asCoroutineDispatcher()
  private val reloadThreadScope = CoroutineScope(reloadTaskDispatcher)

  fun single()
      = singleThreadScope
  fun download()
      = downloadThreadScope
  fun reload()
      = reloadThreadScope
}
