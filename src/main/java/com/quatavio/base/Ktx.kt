package com.quatavio.base

import android.app.Application
import android.content.Context

/**
 * 全局 Application 与 Context 入口（KTX 单例）。
 *
 * Set once by BaseApplication.onCreate; reading either before that throws
 * UninitializedPropertyAccessException.
 */
object Ktx {
    /** 当前 Application */
    lateinit var app: Application
        private set

    /** Application 级 Context，不持有任何 Activity */
    lateinit var context: Context
        private set

    /** 由 Application 启动时调用一次 */
    fun init(application: Application) {
        app = application
        context = application.applicationContext
    }
}
