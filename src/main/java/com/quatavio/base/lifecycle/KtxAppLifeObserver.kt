/*
 * Publishes whether the app is in the foreground as LiveData, set true on onStart and false on
 * onStop of whichever lifecycle it is registered with.
 */
package com.quatavio.base.lifecycle

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData

/**
 * 应用级前后台观察者。
 *
 * 进入前台时置 [isForeground] 为 true，离开前台时置 false。
 */
object KtxAppLifeObserver : DefaultLifecycleObserver {
    private val Tag = KtxAppLifeObserver::class.java.simpleName
    private val isForeground = MutableLiveData(false)

    fun getTag() = Tag
    fun isForeground(): MutableLiveData<Boolean> {
        return isForeground
    }
    
    override fun onStart(owner: LifecycleOwner) {
        // Lifecycle callbacks arrive on the main thread, which setValue requires.
        isForeground.value = true
        Log.i(Tag, "onForeground")
    }

    /**
     * 应用进入后台回调。
     *
     * @param owner 生命周期持有者
     */
    override fun onStop(owner: LifecycleOwner) {
        isForeground.value = false
    }
}
