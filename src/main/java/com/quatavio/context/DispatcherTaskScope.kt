package com.quatavio.context

import d6.a
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Three independent single-thread executors. Tasks in one scope run one at a time in submission
 * order, and a slow scope never delays the others.
 */
object DispatcherTaskScope {

  val singleTaskExecutor: Executor = Executors.newSingleThreadExecutor()
  val downloadTaskExecutor: Executor = Executors.newSingleThreadExecutor()
  val reloadTaskExecutor: Executor = Executors.newSingleThreadExecutor()

  private val singleTaskDispatcher = singleTaskExecutor.a()
  private val singleThreadScope = a(singleTaskDispatcher)

  private val downloadTaskDispatcher = downloadTaskExecutor.a()
  private val downloadThreadScope = a(downloadTaskDispatcher)

  private val reloadTaskDispatcher = reloadTaskExecutor.a()
  private val reloadThreadScope = a(reloadTaskDispatcher)

  fun single()
      = singleThreadScope
  fun download()
      = downloadThreadScope
  fun reload()
      = reloadThreadScope
}
