/*
 * Keeps open activities as an ordered stack of weak references, oldest first and newest last, so
 * the stack never keeps a destroyed activity alive. Pushing and popping both first drop every
 * entry for that same instance plus any cleared reference, so an activity appears at most once and
 * a repeated push moves it to the top. The top, first, focused and emptiness queries prune cleared
 * references before reading, while the class-based lookups only skip them.
 */
package com.quatavio.base.lifecycle

import android.app.Activity
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Activity 栈管理器（KTX 单例）。
 *
 * 通过 [WeakReference] 持有 Activity，避免因内部集合导致的内存泄漏。
 * 栈顶为 [getCurrentActivity]，被查询时会清理已被回收的弱引用。
 */
object KtxActivityManger {
    /**
     * Index 0 is the oldest entry; every add or remove copies the backing array, so the loops here
     * never hit ConcurrentModificationException.
     */
    private val mActivityList = CopyOnWriteArrayList<WeakReference<Activity>>()
    private var mainActivityClass: Class<Activity>? = null

    private fun cleanupDeadReferences() {
        val deadRefs = mActivityList.filter { it.get() == null }
        // WeakReference does not override equals, so removeAll drops exactly these stale entries.
        if (deadRefs.isNotEmpty()) mActivityList.removeAll(deadRefs)
    }

    private fun removeReferencesFor(activity: Activity) {
        val refsToRemove = mActivityList.filter {
            val a = it.get()
            a == null || a == activity
        }
        mActivityList.removeAll(refsToRemove)
    }

    /** 将 [activity] 入栈，已存在则先移除旧引用再入栈 */
    fun pushActivity(activity: Activity) {
        // Removing first means that pushing A, B and then A again leaves [B, A], with A on top.
        removeReferencesFor(activity)
        mActivityList.add(WeakReference(activity))
    }

    /** 将 [activity] 出栈 */
    fun popActivity(activity: Activity) {
        removeReferencesFor(activity)
    }

    val currentActivity: Activity?
        @JvmName("currentActivityValue") get() = getCurrentActivity()

    val focusedActivity: Activity?
        @JvmName("focusedActivityValue") get() = getFocusedActivity()

    /** 当前栈顶 Activity，可能为 null */
    fun getCurrentActivity(): Activity? {
        cleanupDeadReferences()
        return mActivityList.lastOrNull()?.get()
    }

    /** 栈中第一个 Activity，可能为 null */
    fun getFirstActivity(): Activity? {
        cleanupDeadReferences()
        return mActivityList.firstOrNull()?.get()
    }

    /** 结束当前栈顶 Activity */
    fun finishCurrentActivity() {
        // Only finishes the activity; its entry stays until popActivity is called or the reference
        // clears.
        getCurrentActivity()?.finish()
    }

    /** 结束并出栈指定的 Activity */
    fun finishActivity(activity: Activity) {
        removeReferencesFor(activity)
        activity.finish()
    }

    /** 结束栈中所有同 [clazz] 类型的 Activity */
    fun finishActivity(clazz: Class<*>) {
        // Matches the exact runtime class, so subclasses are not finished, and the matched entries
        // are left in the list.
        mActivityList.mapNotNull { it.get() }
            .filter { it::class.java == clazz }
            .forEach { it.finish() }
    }

    /** 结束栈中所有 Activity 并清空栈 */
    fun finishAllActivity() {
        mActivityList.mapNotNull { it.get() }.forEach { it.finish() }
        mActivityList.clear()
    }

    /** 按类型从栈中取出 Activity，不存在返回 null */
    fun <T> getActivity(clazz: Class<T>): T? {
        // Returns the oldest instance whose class equals clazz, which is why the cast to T holds.
        return mActivityList.mapNotNull { it.get() }.firstOrNull { it::class.java == clazz } as T?
    }

    /** 是否存在指定类型的 Activity */
    fun isContainActivity(clazz: Class<*>): Boolean {
        return mActivityList.mapNotNull { it.get() }.any { it::class.java == clazz }
    }

    /** 栈中是否有可用 Activity */
    fun isHaveActivity(): Boolean {
        cleanupDeadReferences()
        return !mActivityList.isEmpty()
    }

    /** 登记主页 Activity 类型 */
    fun regMainActivityClass(clazz: Class<Activity>) {
        mainActivityClass = clazz
    }

    /** 主页 Activity 类型，未登记时为 null */
    fun getMainActivityClass(): Class<Activity>? {
        return mainActivityClass
    }

    /** 获取当前拥有窗口焦点的 Activity，无则为 null */
    fun getFocusedActivity(): Activity? {
        cleanupDeadReferences()
        for (weakRef in mActivityList) {
            val activity = weakRef.get()
            if (activity?.hasWindowFocus() == true) return activity
        }
        return null
    }
}
