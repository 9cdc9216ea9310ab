/*
 * Keeps several React Native hosts, each built from a bundle file, in a running queue limited by
 * MAX_TOTAL through least-recently-shown eviction. It decides which host drives the activity's
 * React delegate, and shows M elements in a floating overlay above the detached main view. Callers
 * start with preload, which dedupes or reorders the queue under one lock and builds the host on a
 * worker thread. loadSwap, swap or the M poll then wait on the UI thread until the head host has a
 * React context, and rewire the delegate through reflection. Elements leaving the queue wait in
 * destroyQueue until cleanupDestroyQueue destroys them on the UI thread, skipping whatever topView
 * or miniPrevTop still points at. A background scan expires idle non-P elements, and a hidden M
 * element is kept for reuse until a five-minute timer destroys it.
 */
package com.quatavio.modules.upgrade

import io.sentry.android.core.SentryLogcatAdapter
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactApplication
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.runtime.internal.bolts.Task
import com.quatavio.context.HostingContext
import com.quatavio.utils.EnvUtil
import com.quatavio.utils.ReactEventUtil
import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.util.Collections
import java.util.LinkedList
import java.util.WeakHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Shared state sits in the fields below. The queues, topView, miniPrevTop and the overlay
 * references are read and written inside synchronized(lock), while view and host work runs on the
 * main thread. lastActivity and mainSurfacePaused are plain fields outside the lock.
 */
object BundleSwapManager {

    private const val TAG = "BundleSwapManager"
    /**
     * Pool size for host builds, so at most two hosts are built at the same time and further
     * builds wait in the executor's queue.
     */
    private const val DEFAULT_MAX_CONCURRENT = 2
    /**
     * Size at which the enqueue and reattach paths evict by lastShownAt before they call addFirst.
     */
    private const val MAX_TOTAL = 3
    /**
     * Idle limit for M elements in scanTimeout, and also the delay before a hidden M element is
     * destroyed.
     */
    private const val TIMEOUT_MS = 300000L        // 5 分钟
    /**
     * Idle limit for N elements in scanTimeout. P elements and the current top are skipped by the
     * scan and never expire.
     */
    private const val TIMEOUT_NORMAL_MS = 900000L // 15 分钟
    /**
     * Poll period shared by swapWithRetry and miniReadyPoll.
     */
    private const val SWAP_RETRY_INTERVAL_MS = 100L
    /**
     * Total wait for a preloaded host to get a React context. With the 100 ms interval this allows
     * about 50 polls before the caller gets false.
     */
    private const val SWAP_RETRY_TIMEOUT_MS = 5000L
    /**
     * Shorter than one poll period, so a snapshot gets at most one extra wait. If the host is
     * ready at the first poll and the snapshot is not, prepareSnapshot is called and the retry
     * runs 100 ms later. That retry is past the 48 ms deadline and swaps anyway.
     */
    private const val SNAPSHOT_WAIT_TIMEOUT_MS = 48L
    /**
     * Delay between timeout scans. Each run schedules the next one only after it finishes on the
     * single timer thread, so scans never overlap.
     */
    private const val TIMEOUT_SCAN_INTERVAL_MS = 30000L

    /**
     * Event names sent to a bundle's JS context. In a normal switch the order is: waiting to the
     * old top, begin to the old top, prepare to the new element, end to the old top, and finish to
     * the new top.
     */
    private const val EVENT_SWAP_WAITING = "swap_waiting"
    private const val EVENT_SWAP_PREPARE = "swap_prepare"
    private const val EVENT_SWAP_BEGIN = "swap_begin"
    private const val EVENT_SWAP_END = "swap_end"
    private const val EVENT_SWAP_FINISH = "swap_finish"
    private const val EVENT_MINI_CLOSE = "mini_close"
    private const val EVENT_MINI_CAPSULE_MORE = "mini_capsule_more"
    private const val EVENT_BUNDLE_BROADCAST = "bundle_broadcast"
    private const val EVENT_UPGRADE_FINISH = "upgrade_finish"

    // ==================== BundleElement ====================

    class BundleElement(
        val bundleCode: String,
        val bundleCate: BundleCate,
        val bundlePath: String,
        val bundleAttr: String
    ) {
        /**
         * Set only by a successful build or by registerDefault, and cleared by destroyElement.
         * Swaps also require host.currentReactContext to be non-null before they use it.
         */
        @Volatile
        var reactHost: ReactHost? = null

        @Volatile
        var creating: Boolean = false

        // 排队等待创建完成的调用方
        val waiters: MutableList<(String, Boolean) -> Unit> = mutableListOf()

        @Volatile
        var parkedSurface: ReactSurface? = null

        // 已 park 的 rootView
        @Volatile
        var parkedRootView: View? = null

        // 离开该元素时是否驱逐 host（兜底元素）
        @Volatile
        var destroyOnLeave: Boolean = false

        // 最近一次切入/切出 top 的时间（elapsedRealtime），用于 LRU 驱逐
        var lastShownAt: Long = android.os.SystemClock.elapsedRealtime()
    }

    // ==================== 状态 ====================

    private var executor: ThreadPoolExecutor = createExecutor(DEFAULT_MAX_CONCURRENT)
    /**
     * Single thread that runs both the periodic timeout scan and the hidden M destroy timer.
     */
    private val timeoutExecutor = ScheduledThreadPoolExecutor(1)

    /**
     * Ordered with the most recent first. New or promoted elements are placed at the head with
     * addFirst, and swap always shows the head.
     */
    private val runningQueue = LinkedList<BundleElement>()
    /**
     * Elements taken out of runningQueue wait here until cleanupDestroyQueue destroys their hosts
     * on the main thread.
     */
    private val destroyQueue = LinkedList<BundleElement>()
    private val lock = Object()
    /**
     * destroyHostSafely records each host here before destroying it, so registerDefault can refuse
     * a destroyed host. The weak keys let collected hosts drop out of the set.
     */
    private val destroyedHosts = Collections.newSetFromMap(WeakHashMap<ReactHost, Boolean>())

    /**
     * Element whose view is currently on screen, either as the activity content or inside the M
     * overlay. cleanupDestroyQueue never destroys it, even when it sits in destroyQueue.
     */
    private var topView: BundleElement? = null
    /**
     * Held weakly so a finished activity can be collected. Back handling, re-swap after removal
     * and resumeMainSurface use it because they get no activity argument.
     */
    private var lastActivity: WeakReference<Activity>? = null
    /**
     * True while the main React root view is detached for the M overlay. Each detach is therefore
     * matched by at most one reattach.
     */
    private var mainSurfacePaused = false

    // ==================== MINI 前一元素追踪 ====================
    private var miniPrevTop: BundleElement? = null

    // MINI 常驻 overlay
    private var miniOverlay: MiniBundleOverlay? = null

    // 页面不可见时保留的 MINI host（等待 destroy 或 load 复用）
    private var hiddenMini: BundleElement? = null

    /**
     * Overlay stored together with hiddenMini, so loadSwapMini can show the same overlay again
     * when the path matches.
     */
    private var hiddenMiniOverlay: MiniBundleOverlay? = null

    // 是否存在 MINI 显示（overlay 可见或 MINI 在 topView），需同步读取
    fun isMiniDisplayActive(): Boolean {
        // Reads miniOverlay and topView under the lock, so callers off the main thread see both
        // values from the same moment.
        synchronized(lock) {
            return isMiniDisplayActiveLocked()
        }
    }

    /**
     * Results of the locked decision in swapToNextNonMiniOnBack. The chosen action runs only after
     * the lock is released.
     */
    private const val BACK_ACTION_NONE = 0
    private const val BACK_ACTION_SWAP = 1
    private const val BACK_ACTION_HOME = 2
    private const val BACK_ACTION_CLOSE_MINI = 3

    /**
     * Timer started when an M element is hidden for reuse. It is cancelled when that element is
     * reused or destroyed.
     */
    private var hiddenMiniDestroyTask: ScheduledFuture<*>? = null

    /**
     * Main-looper handler for retry polls and the delayed destroy flush.
     */
    private val uiHandler = Handler(Looper.getMainLooper())

    /**
     * A single instance, so scheduleDeferredDestroyFlush and flushDeferredDestroy can remove a
     * pending post before posting again or draining.
     */
    private val deferredDestroyRunnable = Runnable { cleanupDestroyQueue() }

    private fun createExecutor(poolSize: Int): ThreadPoolExecutor {
        // Core and maximum size are equal and the work queue has no bound. Extra builds therefore
        // wait in line and are not rejected while the pool runs.
        return ThreadPoolExecutor(
            poolSize, poolSize,
            60L, TimeUnit.SECONDS,
            LinkedBlockingQueue()
        ).apply {
            rejectedExecutionHandler = ThreadPoolExecutor.CallerRunsPolicy()
        }
    }

    /**
     * Starts the timeout scan chain the first time the singleton is used.
     */
    init {
        scheduleTimeoutScan()
    }

    // ==================== 入队逻辑 ====================

    /**
     * 按类别入队（队列满时按 LRU 驱逐）。
     * 返回新创建的元素，null 表示无法排队
     */
    private fun createAndEnqueueLocked(
        bundleCode: String, bundlePath: String, bundleCate: BundleCate, bundleAttr: String
    ): BundleElement? {
        // 清除同 bundleCode 不同 path 的旧元素
        val oldPaths = runningQueue.filter { it.bundleCode == bundleCode && it.bundlePath != bundlePath }
        // Any element with the same code but a different path is evicted before the category rules
        // run. After enqueueing, a code has only the new path among the elements added here.
        oldPaths.forEach { evictToDestroyLocked(it, "code replaced") }

        // Called only inside synchronized(lock) from preload. Each branch puts the new element at
        // the head. After the branch, an element whose code equals EnvUtil.assetsBundleCode() gets
        // destroyOnLeave set.
        return when (bundleCate) {
            BundleCate.P -> {
                // Example with queue [P x, N a, M m]: another P exists, so x and m are evicted,
                // leaving [N a], and the new P yields [P, N a]. With no P in the queue every
                // element is evicted, so the new P ends up alone.
                enforcePrimaryRulesLocked(null)
                val element = BundleElement(bundleCode, bundleCate, bundlePath, bundleAttr)
                runningQueue.addFirst(element)
                element
            }
            BundleCate.N -> {
                // With three elements queued, the least recently shown N goes first, then the
                // least recently shown M. If only P elements remain, the request fails with null.
                if (runningQueue.size >= MAX_TOTAL) {
                    // 队列满：先驱逐最旧 N，其次驱逐最旧 M
                            val evicted = evictLeastRecentlyShownLocked { it.bundleCate == BundleCate.N }
                                    ?: evictLeastRecentlyShownLocked { it.bundleCate == BundleCate.M }
                    if (evicted == null) {
                        // 无可驱逐（全是 P），拒绝入队
                        SentryLogcatAdapter.w(TAG, "enqueueNormal: rejected, queue full and nothing evictable")
                        return null
                    }
                }
                val element = BundleElement(bundleCode, bundleCate, bundlePath, bundleAttr)
                runningQueue.addFirst(element)
                element
            }
            BundleCate.M -> {
                // MINI 驱逐 MINI 优先
                val evictedMini = evictLeastRecentlyShownLocked { it.bundleCate == BundleCate.M }
                // An existing M is evicted first whatever the queue size, so a new M replaces the
                // least recently shown M. An N is evicted only when there was no M and the queue
                // is full.
                if (evictedMini == null) {
                    if (runningQueue.size >= MAX_TOTAL) {
                        val evictedNormal = evictLeastRecentlyShownLocked { it.bundleCate == BundleCate.N }
                        if (evictedNormal == null) {
                            SentryLogcatAdapter.w(TAG, "enqueueMini: rejected, queue full and nothing evictable")
                            return null
                        }
                    }
                }
                val element = BundleElement(bundleCode, bundleCate, bundlePath, bundleAttr)
                runningQueue.addFirst(element)
                element
            }
        }.also { el ->
            // 默认元素始终离开即销毁
            if (bundleCode == EnvUtil.assetsBundleCode()) el.destroyOnLeave = true
        }
    }

    /**
     * P 元素独占队列规则
     * @param keep 保留的元素（null 表示不保留）
     * @param fullWipeWhenNoPrimary 若为 true 且队列中不存在除 keep 外的 P，则驱逐除 keep 外的全部元素；
     *        否则只驱逐 P 与 MINI，保留 N
     */
    private fun enforcePrimaryRulesLocked(keep: BundleElement?, fullWipeWhenNoPrimary: Boolean = true) {
        // keep is left out of both the P check and the removal. preload and registerDefault pass
        // the promoted element with fullWipeWhenNoPrimary=false, so only other P and M elements go
        // and N elements stay.
        val hasOtherPrimary = runningQueue.any { it.bundleCate == BundleCate.P && it !== keep }
        val shouldWipeMiniToo = fullWipeWhenNoPrimary && !hasOtherPrimary
        val iter = runningQueue.iterator()
        while (iter.hasNext()) {
            val el = iter.next()
            if (el === keep) continue
            // With a full wipe every element except keep is moved. Otherwise only P and M elements
            // are moved. The iterator allows removing elements during the walk.
            if (shouldWipeMiniToo || el.bundleCate == BundleCate.P || el.bundleCate == BundleCate.M) {
                destroyQueue.addLast(el)
                iter.remove()
            }
        }
        // 擦除 miniPrevTop 如果它也被移除了
        if (shouldWipeMiniToo && miniPrevTop != null && !runningQueue.contains(miniPrevTop)) {
            // Applies only after a full wipe. A miniPrevTop that is now queued for destruction is
            // dropped, so closing the M display cannot return to it.
            miniPrevTop = null
        }
        // 为即将 addFirst 的 P 腾出空间：淘汰最旧 N 直到 size < MAX_TOTAL
        while (runningQueue.size >= MAX_TOTAL) {
            // Evicts one N per round until the queue is below three. break stops once no N is
            // left, which can happen when only keep remains.
            val evictedN = evictLeastRecentlyShownLocked { it.bundleCate == BundleCate.N }
            evictedN ?: break
        }
    }

    /**
     * 在 runningQueue 中查找满足 predicate 且 lastShownAt 最早的元素，驱逐（放进 destroyQueue）。
     * @return 被驱逐的元素（未找到返回 null）
     */
    private fun evictLeastRecentlyShownLocked(predicate: (BundleElement) -> Boolean): BundleElement? {
        // Ties on lastShownAt go to the first match in queue order, which is the one nearer the
        // head. Example: N a shown at 1000 and N b at 4000, so a is evicted.
        val candidate = runningQueue.filter(predicate).minByOrNull { it.lastShownAt } ?: return null
        runningQueue.remove(candidate)
        destroyQueue.addLast(candidate)
        SentryLogcatAdapter.w(TAG, "evict: cate=${candidate.bundleCate}, path=${candidate.bundlePath}, lastShownAt=${candidate.lastShownAt}")
        return candidate
    }

    /**
     * @param e 要驱逐的元素
     */
    private fun evictToDestroyLocked(e: BundleElement, reason: String) {
        // The element is removed from runningQueue even when it is already in destroyQueue. The
        // early return only prevents adding it twice.
        runningQueue.remove(e)
        if (destroyQueue.contains(e)) return
        destroyQueue.addLast(e)
        SentryLogcatAdapter.w(TAG, "evictToDestroy: path=${e.bundlePath}, reason=$reason")
    }

    private fun queueDesc(): String {
        // Log text only: each element appears as category and last path segment, for example
        // [N:b.bundle] total=1, top=b.bundle, destroy=0.
        val s = runningQueue.joinToString(", ") { "${it.bundleCate}:${it.bundlePath.substringAfterLast("/")}" }
        return "[$s] total=${runningQueue.size}, top=${topView?.bundlePath?.substringAfterLast("/") ?: "null"}, destroy=${destroyQueue.size}"
    }

    /**
     * Copies and clears the list under the lock, so each waiter runs at most once even when the
     * build worker and a close path both try to take the waiters.
     */
    private fun takeWaiters(target: BundleElement): List<(String, Boolean) -> Unit> = synchronized(lock) {
        val list = target.waiters.toList()
        target.waiters.clear()
        list
    }

    // ==================== preload（异步创建，职责单一） ====================

    /**
     * 仅创建 ReactHost 并排队（单方法回调）。
     *
     * 调用方需要完成结果时传 [onReady]，创建成功或失败后以 (bundlePath, success) 回调。
     */
    fun preload(
        application: Application,
        bundleCode: String,
        bundlePath: String,
        bundleCate: BundleCate,
        bundleAttr: String,
        onReady: ((String, Boolean) -> Unit)? = null
    ) {
        // All queue work below expects the main thread. From another thread the whole call is
        // posted again with the same arguments and returns at once.
        if (!UiThreadUtil.isOnUiThread()) {
            UiThreadUtil.runOnUiThread { preload(application, bundleCode, bundlePath, bundleCate, bundleAttr, onReady) }
            return
        }

        // MINI 显示活跃时拒绝非 MINI preload
        if (bundleCate != BundleCate.M && isMiniDisplayActive()) {
            // Non-M preloads are refused while an M is shown. The refusal reports false through
            // onReady without touching the queue.
            SentryLogcatAdapter.w(TAG, "preload: rejected, mini display active, path=$bundlePath")
            onReady?.invoke(bundlePath, false)
            return
        }

        // 同步：查重 / 重排 / 创建元素并入队（全部完成，规则立即生效）
        val element = synchronized(lock) {
            // Lookup is by path. A match with a different code or category is replaced by a new
            // element. An identical match is moved to the head and reused with its existing host.
            val existing = runningQueue.find { it.bundlePath == bundlePath }
            if (existing != null) {
                if (existing.bundleCode != bundleCode || existing.bundleCate != bundleCate) {
                    evictToDestroyLocked(existing, "attrs changed")
                    createAndEnqueueLocked(bundleCode, bundlePath, bundleCate, bundleAttr)
                } else {
                    // Only a promotion. If the element is already first, nothing is reordered and
                    // no eviction runs.
                    if (runningQueue.firstOrNull() !== existing) {
                        runningQueue.remove(existing)
                        runningQueue.addFirst(existing)
                        // P 被重排到队首，驱逐其他 P 与 MINI
                        if (existing.bundleCate == BundleCate.P) {
                            // N elements are kept. Only other P and M elements are evicted, so the
                            // promoted P can sit beside queued N elements.
                            enforcePrimaryRulesLocked(existing, fullWipeWhenNoPrimary = false)
                        }
                    }
                    existing
                }
            } else {
                createAndEnqueueLocked(bundleCode, bundlePath, bundleCate, bundleAttr)
            }
        } ?: run {
            // null from createAndEnqueueLocked means the queue held only elements the category
            // rules may not evict.
            SentryLogcatAdapter.w(TAG, "preload: enqueue rejected, path=$bundlePath")
            onReady?.invoke(bundlePath, false)
            return
        }

        // 注册 waiter（在已有 host 快路径前，保证不遗漏）
        if (onReady != null) {
            // The waiter is added before the host check below. A build that finishes on the worker
            // at the same moment still finds it in the list.
            synchronized(lock) { element.waiters.add(onReady) }
        }

        // 已有 host：快路径，直接唤醒 waiter
        if (synchronized(lock) { runningQueue.find { it === element }?.reactHost } != null) {
            // The find checks again that the element is still queued. An evicted element falls
            // through to the build path, where the worker reports failure.
            val waitersToRun = takeWaiters(element)
            waitersToRun.forEach { it.invoke(bundlePath, true) }
            return
        }

        // 是否已有创建任务在飞（在飞任务完成时会唤醒 waiter）
        val shouldSubmit = synchronized(lock) {
            // This return leaves preload entirely: the build already running wakes the waiter that
            // was just added.
            if (element.creating) {
                SentryLogcatAdapter.w(TAG, "preload: host creating in flight, path=$bundlePath")
                return
            }
            element.creating = true
            true
        }
        if (!shouldSubmit) return
        
        // Runs on the build pool. Building blocks this worker thread until the host's start task
        // completes.
        executor.execute {
            // 出队检测：任务开始时元素已不在 runningQueue → 直接以失败结束
            val stillQueued = synchronized(lock) { runningQueue.any { it === element } }
            if (!stillQueued) {
                synchronized(lock) { element.creating = false }
                takeWaiters(element).takeIf { it.isNotEmpty() }?.let { ws ->
                    UiThreadUtil.runOnUiThread { ws.forEach { it.invoke(bundlePath, false) } }
                }
                return@execute
            }
            val host = try {
                // Background thread priority for the duration of the build.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                buildAndStartReactHost(application, bundlePath)
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "preload: build failed, path=$bundlePath", e)
                null
            }
            // Second queue check after the build. An element evicted during the build gets its new
            // host destroyed. An element still queued after a failed build moves to destroyQueue.
            val success = synchronized(lock) {
                val stillInQueue = runningQueue.any { it === element }
                if (host == null || !stillInQueue) {
                    // host start 失败或 element 在创建过程中被驱逐：
                    if (host != null) destroyHostSafely(host, "dropped: element evicted during preload")
                    if (stillInQueue) {
                        runningQueue.remove(element)
                        destroyQueue.addLast(element)
                    }
                    element.creating = false
                    false
                } else {
                    element.reactHost = host
                    element.creating = false
                    true
                }
            }
            // Waiters run on the main thread with the same success value. A preload call that
            // arrives after this point finds the host through the fast path.
            takeWaiters(element).takeIf { it.isNotEmpty() }?.let { ws ->
                UiThreadUtil.runOnUiThread { ws.forEach { it.invoke(bundlePath, success) } }
            }
            SentryLogcatAdapter.w(TAG, "preload: done, path=$bundlePath, success=$success")
        }

        SentryLogcatAdapter.w(TAG, "preload: submitted, path=$bundlePath, cate=$bundleCate")
    }

    // ==================== swap（队首元素改变时调用） ====================

    /**
     * 将队首元素切到 top。需在 UI 线程调用。
     */
    fun swap(activity: Activity): Boolean {
        // Compares topView with the head under the lock. A head that is already on top returns
        // true and sends no events.
        UiThreadUtil.assertOnUiThread()
        val head = synchronized(lock) { runningQueue.firstOrNull() } ?: return false
        val isTop = synchronized(lock) { topView === head }
        if (isTop) return true

        // MINI display 活跃时拒绝非 MINI swap（与 preload 拒绝对称）
        if (head.bundleCate != BundleCate.M && isMiniDisplayActive()) {
            SentryLogcatAdapter.w(TAG, "swap: rejected, mini display active, head=${head.bundlePath}")
            return false
        }

        // M heads skip the readiness check. attachMiniSurface checks the host itself, and a failed
        // attach makes showMiniHead throw, which turns into false here.
        if (head.bundleCate == BundleCate.M) {
            return try {
                // MINI：显示新 MINI（不驱逐旧 MINI，由入队规则的 LRU 驱逐保证队列上限）
                showMiniHead(activity, head)
                true
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "swap: mini failed, path=${head.bundlePath}", e)
                false
            } finally {
                // Runs on every exit, so elements evicted during the swap are destroyed once
                // topView has moved away from them.
                cleanupDestroyQueue()
            }
        }

        // ReactHost 未就绪 → 等待
        val host = head.reactHost
        // A null host.currentReactContext means not ready; every swap path uses the same test. The
        // current top is told to wait and this returns false, leaving any retry to the caller.
        if (host == null || host.currentReactContext == null) {
            synchronized(lock) { topView }?.let { cur ->
                emitEvent(cur, EVENT_SWAP_WAITING)
                SentryLogcatAdapter.w(TAG, "swap: waiting, head=${head.bundlePath} not ready, dispatch swap_waiting")
            }
            // The destroy queue is drained even while waiting, so elements evicted by preload do
            // not have to wait for the next successful swap.
            cleanupDestroyQueue()
            return false
        }

        return try {
            doSwapAndTrack(activity, head)
            SentryLogcatAdapter.w(TAG, "swap: success, path=${head.bundlePath}, ${queueDesc()}")
            // Finish is sent only after doSwapAndTrack has moved topView to the new element.
            emitEvent(head, EVENT_SWAP_FINISH)
            true
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "swap: failed, path=${head.bundlePath}", e)
            false
        } finally {
            cleanupDestroyQueue()
        }
    }

    private fun doSwapAndTrack(activity: Activity, entry: BundleElement) {
        // Throws instead of returning false, so each caller's catch block logs the error and
        // reports failure.
        val host = entry.reactHost ?: throw IllegalStateException("reactHost not ready, path=${entry.bundlePath}")
        // Events around doSwap: begin to the old top and prepare to the new element before the
        // delegate switch, then end to the old top after it. No begin or end is sent when nothing
        // was on top.
        val oldEntry = synchronized(lock) { topView }
        if (oldEntry != null && oldEntry !== entry) {
            emitEvent(oldEntry, EVENT_SWAP_BEGIN)
        }
        emitEvent(entry, EVENT_SWAP_PREPARE)
        // The bundle loading UI is shown here. doSwap hides it only on the parked-surface path.
        HostingContext.context.loadingManager().showBundleLoading()
        doSwap(activity, host, EnvUtil.terminalCode(), oldEntry, entry)
        synchronized(lock) {
            // Stamps both the element leaving and the element entering. lastShownAt therefore
            // holds the last time each one entered or left the top, which LRU eviction and
            // scanTimeout read.
            topView?.lastShownAt = android.os.SystemClock.elapsedRealtime()
            topView = entry
            entry.lastShownAt = android.os.SystemClock.elapsedRealtime()
        }
        // Stored for later work that has no activity argument, such as back handling and re-swap
        // after removal.
        lastActivity = WeakReference(activity)
        if (oldEntry != null && oldEntry !== entry) {
            emitEvent(oldEntry, EVENT_SWAP_END)
        }
    }

    private fun doSwapToNextNonMini() {
        val activity = lastActivity?.get() ?: run {
            SentryLogcatAdapter.w(TAG, "doSwapToNextNonMini: no activity")
            return
        }
        val curTop = synchronized(lock) { topView } ?: return
        // Only an N top is swapped away here. P and M tops are left as they are.
        if (curTop.bundleCate != BundleCate.N) return
        val next = synchronized(lock) {
            // Takes the first match in queue order, so the most recently promoted non-M element
            // other than the current top is chosen.
            runningQueue.firstOrNull { it !== curTop && it.bundleCate != BundleCate.M }
        }
        if (next == null) {
            SentryLogcatAdapter.w(TAG, "doSwapToNextNonMini: no next non-mini element")
            return
        }
        val nextHost = next.reactHost ?: return
        if (nextHost.currentReactContext == null) {
            SentryLogcatAdapter.w(TAG, "doSwapToNextNonMini: next not ready, path=${next.bundlePath}")
            return
        }
        try {
            // 先切 ctx 到即将显示的 bundle，再 doSwap
            (HostingContext.context as HostingContext).switchBundleCode(next.bundleCode)
            // The bundle code is switched before the swap. If the swap throws, the catch switches
            // HostingContext back to curTop's code.
            doSwapAndTrack(activity, next)
            emitEvent(next, EVENT_SWAP_FINISH)
            // Drains elements evicted on leave now that topView has moved.
            cleanupDestroyQueue()
            SentryLogcatAdapter.w(TAG, "doSwapToNextNonMini: swapped to ${next.bundlePath}")
        } catch (e: Exception) {
            // 回滚 ctx 到旧 curTop，防止不一致
            (HostingContext.context as HostingContext).switchBundleCode(curTop.bundleCode)
            SentryLogcatAdapter.e(TAG, "doSwapToNextNonMini: failed", e)
        }
    }

    private fun doSwap(activity: Activity, newHost: ReactHost, appKey: String, oldEntry: BundleElement?, newEntry: BundleElement) {
        // Reflection chain: the first ReactActivityDelegate field on the activity class or its
        // superclasses, then the ReactDelegate field inside it, then the ReactHost field of
        // ReactDelegate. A missing link throws before any view is touched.
        val delegateField = getFieldByType(activity.javaClass, ReactActivityDelegate::class.java)
            ?: throw IllegalStateException("Cannot find ReactActivityDelegate field")
        delegateField.isAccessible = true
        val delegate = delegateField.get(activity) as? ReactActivityDelegate
            ?: throw IllegalStateException("ReactActivityDelegate is null")

        val reactDelegateField = getFieldByType(delegate.javaClass, ReactDelegate::class.java)
            ?: throw IllegalStateException("Cannot find ReactDelegate field")
        reactDelegateField.isAccessible = true
        val reactDelegate = reactDelegateField.get(delegate) as? ReactDelegate
            ?: throw IllegalStateException("ReactDelegate is null")

        // Searched on ReactDelegate's declared class rather than the runtime class of the
        // instance.
        val hostField = getFieldByType(ReactDelegate::class.java, ReactHost::class.java)
            ?: throw IllegalStateException("Cannot find ReactHost field in ReactDelegate")
        hostField.isAccessible = true

        // 旧元素离开时的处理：
        //   attr D 或兜底元素 → 直接驱逐到 destroyQueue，不 park
        //   普通元素 → parkRootView 后再切换
        if (oldEntry != null) {
            // bundleAttr is a comma list and D must match a whole item. For example D,R matches,
            // but DX does not.
            val hasD = oldEntry.bundleAttr.split(',').contains("D")
            // destroyOnLeave counts only for the element whose code equals
            // EnvUtil.assetsBundleCode(). Other elements with the flag set are parked like any
            // other.
            val shouldEvict = (oldEntry.destroyOnLeave && oldEntry.bundleCode == EnvUtil.assetsBundleCode()) || hasD
            if (shouldEvict) {
                synchronized(lock) {
                    // An evicted element is not parked. Its host is destroyed by the
                    // cleanupDestroyQueue call that follows once topView has moved.
                    evictToDestroyLocked(oldEntry, if (hasD) "attr D leave" else "default element leave")
                }
                SentryLogcatAdapter.w(TAG, "doSwap: evicted on leave (${if (hasD) "attr D" else "default element"}), path=${oldEntry.bundlePath}")
            } else {
                // Parking detaches the old root view from its parent and keeps both the view and
                // its surface. Swapping back later can then reuse them without loading the app
                // again.
                val oldRootView = reactDelegate.reactRootView
                if (oldRootView != null) {
                    (oldRootView.parent as? ViewGroup)?.removeView(oldRootView)
                    oldEntry.parkedRootView = oldRootView
                    // May be null if the surface field cannot be read. The reuse path below then
                    // does not apply to this element, because it needs both slots.
                    oldEntry.parkedSurface = getDelegateSurface(reactDelegate)
                    SentryLogcatAdapter.w(TAG, "doSwap: parked, path=${oldEntry.bundlePath}, surface=${oldEntry.parkedSurface != null}")
                }
            }
        }

        // 统一读取新元素的已 park surface（若存在）
        var parkedSurface = newEntry.parkedSurface
        var parkedRootView = newEntry.parkedRootView

        // 规则 R：切入时重置已 park 的 surface
        if (parkedSurface != null && parkedRootView != null && newEntry.bundleAttr.split(',').contains("R")) {
            // R in the attribute list discards a parked view on swap-in. The surface is stopped
            // and both slots are cleared, so the code falls through to loadApp.
            parkedSurface.stop()
            newEntry.parkedSurface = null
            newEntry.parkedRootView = null
            parkedSurface = null
            parkedRootView = null
            SentryLogcatAdapter.w(TAG, "doSwap: reset on swap-in (attr R), path=${newEntry.bundlePath}")
        }

        // Reuse path: the host field is set before setReactSurface. The parked slots are cleared
        // afterwards, so the same view is never reused twice.
        if (parkedSurface != null && parkedRootView != null) {
            hostField.set(reactDelegate, newHost)
            reactDelegate.setReactSurface(parkedSurface)
            newHost.onHostResume(activity)
            // 不主动 removeView：由 setContentView(parkedRootView) 替换当前内容
            activity.setContentView(parkedRootView)
            // Only this path hides the loading UI here.
            HostingContext.context.loadingManager().hideBundleLoading()
            newEntry.parkedSurface = null
            newEntry.parkedRootView = null
            // End is also sent to the new element 300 ms later, but only if it is still top at
            // that point. The fresh-load path below sends no such event.
            uiHandler.postDelayed({ synchronized(lock) { if (topView === newEntry) emitEvent(newEntry, EVENT_SWAP_END) } }, 300)
            SentryLogcatAdapter.w(TAG, "doSwap: reused parked surface, path=${newEntry.bundlePath}")
            return
        }

        // The surface is cleared before loadApp, so the delegate keeps no surface from the
        // previous host.
        reactDelegate.setReactSurface(null)
        hostField.set(reactDelegate, newHost)
        reactDelegate.loadApp(appKey)
        newHost.onHostResume(activity)
        // setContentView is called only when the new root view has no parent, so a view that is
        // already attached is not added twice.
        reactDelegate.reactRootView?.let { rv ->
            if (rv.parent == null) activity.setContentView(rv)
        }
    }

    // 在 clazz 及其父类中查找第一个类型可赋值给 fieldType 的字段
    private fun getFieldByType(clazz: Class<*>, fieldType: Class<*>): Field? {
        // Walks from clazz up to but not including Object. The first assignable field in
        // declaredFields order wins, so a subclass field is found before a parent's.
        var current: Class<*>? = clazz
        while (current != null && current != Any::class.java) {
            current.declaredFields.firstOrNull { fieldType.isAssignableFrom(it.type) }?.let { return it }
            current = current.superclass
        }
        return null
    }

    private fun getDelegateSurface(reactDelegate: ReactDelegate): ReactSurface? {
        return try {
            // Returns null when the field is missing or cannot be read, and parking then keeps
            // only the root view.
            val surfaceField = getFieldByType(ReactDelegate::class.java, ReactSurface::class.java) ?: return null
            surfaceField.isAccessible = true
            surfaceField.get(reactDelegate) as? ReactSurface
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "getDelegateSurface: failed, ${e.message}")
            null
        }
    }

    // ==================== MINI Bundle 浮层 ====================

    /**
     * 开启 MINI 加载界面：保存当前 topView，显示浮层，摘除 main surface。
     */
    private fun beginMiniDisplay(activity: Activity) {
        // 已有 overlay → 跳过
        if (synchronized(lock) { miniOverlay } != null) {
            // A second call keeps both the current overlay and miniPrevTop unchanged.
            SentryLogcatAdapter.w(TAG, "beginMiniDisplay: overlay already showing, skip")
            return
        }
        // The three overlay callbacks lead to closeMiniIfShowing, closeMiniWithDestroy and
        // emitMiniCapsuleMore.
        val overlay = MiniBundleOverlay(
            activity,
            { closeMiniIfShowing() },
            { closeMiniWithDestroy() },
            { emitMiniCapsuleMore() })
        synchronized(lock) {
            // miniPrevTop records the element to return to when the M display closes. While it is
            // set, cleanupDestroyQueue keeps that element's host.
            miniPrevTop = topView
            miniOverlay = overlay
        }
        overlay.show()
        // The main root view is detached only after the overlay is shown.
        pauseMainSurface(activity)
        SentryLogcatAdapter.w(TAG, "beginMiniDisplay: overlay shown, prevTop=${miniPrevTop?.bundlePath?.substringAfterLast("/")}")
    }

    /**
     * 关闭 MINI 显示并恢复主界面 surface。
     * MINI 的 attr 含 D 时走 closeMiniWithDestroy；否则 MINI host 隐藏保留以便复用，超时后销毁。
     */
    fun closeMiniIfShowing(): Boolean {
        // Off the main thread this returns true once the close is posted, before it has actually
        // run.
        if (!UiThreadUtil.isOnUiThread()) {
            if (!isMiniDisplayActive()) return false
            UiThreadUtil.runOnUiThread { closeMiniIfShowing() }
            return true
        }
        // Checked again on the main thread, because the state may have changed since the post.
        if (!isMiniDisplayActive()) return false
        // 检查 topView（MINI）的 bundleAttr 是否含 D：若 D 则走 destroy 路径
        val withD = synchronized(lock) {
            // D in the M top's attributes means its host is not kept for reuse and is destroyed
            // instead.
            topView?.let { if (it.bundleCate == BundleCate.M) it.bundleAttr else null }?.split(',')?.contains("D") == true
        }
        if (withD) return closeMiniWithDestroy()

        val topForHidden = synchronized(lock) {
            val top = topView?.takeIf { it.bundleCate == BundleCate.M } ?: return@synchronized null
            // Removed from the queue but not placed in destroyQueue yet. It becomes hiddenMini if
            // an overlay exists, and otherwise is evicted further down.
            runningQueue.remove(top)
            // The return target is miniPrevTop if it still has a host; otherwise it is the first
            // queued element with a non-null host.currentReactContext. topView becomes null if neither
            // exists.
            val prev = miniPrevTop?.takeIf { it.reactHost != null } ?: runningQueue.firstOrNull { it.reactHost?.currentReactContext != null }
            topView = prev
            prev?.lastShownAt = android.os.SystemClock.elapsedRealtime()
            // HostingContext switches to the code of the element that becomes top.
            prev?.let { (HostingContext.context as HostingContext).switchBundleCode(it.bundleCode) }
            top
        }
        val ov = synchronized(lock) { miniOverlay }
        // Hide-for-reuse path, taken only when both an M top and an overlay exist. The overlay is
        // detached and kept with the element, and a five-minute timer destroys both unless
        // loadSwapMini reuses the same path first.
        if (topForHidden != null && ov != null) {
            emitEvent(topForHidden, EVENT_SWAP_BEGIN)
            ov.detachForReuse()
            synchronized(lock) {
                hiddenMini = topForHidden
                hiddenMiniOverlay = ov
                miniOverlay = null
                miniPrevTop = null
            }
            scheduleHiddenMiniDestroy()
            resumeMainSurface()
            synchronized(lock) { topView }?.let { emitEvent(it, EVENT_MINI_CLOSE) }
            SentryLogcatAdapter.w(TAG, "closeMiniIfShowing: hidden for reuse, ${queueDesc()}")
            return true
        }

        // Fallback when the M top or the overlay is missing. The overlay is dismissed and every
        // queued M element is evicted.
        ov?.dismiss()
        synchronized(lock) {
            miniOverlay = null
            miniPrevTop = null
        }

        val removedMinis = synchronized(lock) {
            val list = mutableListOf<BundleElement>()
            runningQueue.forEach { if (it.bundleCate == BundleCate.M) list.add(it) }
            list.forEach { evictToDestroyLocked(it, "closeMini(leftover)") }
            // topForHidden is already out of runningQueue, so this only appends it to
            // destroyQueue.
            topForHidden?.let { evictToDestroyLocked(it, "closeMini(no overlay)") }
            list
        }
        // 对仍在创建中（creating=true）的 MINI，以失败回调唤醒 waiters
        removedMinis.filter { it.creating }.forEach { el ->
            val ws = takeWaiters(el)
            // Only elements still being built have waiters left. Their callers are told false on
            // the main thread.
            if (ws.isNotEmpty()) {
                UiThreadUtil.runOnUiThread { ws.forEach { it.invoke(el.bundlePath, false) } }
            }
        }

        // Begin reaches the leaving M before cleanupDestroyQueue destroys its host. That host is
        // no longer topView at this point.
        topForHidden?.let { emitEvent(it, EVENT_SWAP_BEGIN) }
        if (topForHidden != null || removedMinis.isNotEmpty()) cleanupDestroyQueue()

        resumeMainSurface()
        // mini_close goes to the element that became top, if any.
        synchronized(lock) { topView }?.let { emitEvent(it, EVENT_MINI_CLOSE) }
        SentryLogcatAdapter.w(TAG, "closeMiniIfShowing: done, ${queueDesc()}")
        return true
    }

    /**
     * 关闭 MINI 显示并立即 destroy host（不保留以便复用）。
     * 适用于 attr 含 D 的 bundle 关闭场景。
     */
    fun closeMiniWithDestroy(): Boolean {
        // Off the main thread this returns true once the call is posted.
        if (!UiThreadUtil.isOnUiThread()) {
            if (!isMiniDisplayActive()) return false
            UiThreadUtil.runOnUiThread { closeMiniWithDestroy() }
            return true
        }
        if (!isMiniDisplayActive()) return false

        // 1. 释放当前 top MINI host
        val topForDestroy = synchronized(lock) {
            // Unlike closeMiniIfShowing, the M top goes straight to destroyQueue. The return
            // target is chosen by the same rule.
            val top = topView?.takeIf { it.bundleCate == BundleCate.M } ?: return@synchronized null
            evictToDestroyLocked(top, "closeMiniDestroy")
            val prev = miniPrevTop?.takeIf { it.reactHost != null } ?: runningQueue.firstOrNull { it.reactHost?.currentReactContext != null }
            topView = prev
            prev?.lastShownAt = android.os.SystemClock.elapsedRealtime()
            prev?.let { (HostingContext.context as HostingContext).switchBundleCode(it.bundleCode) }
            top
        }
        val ov = synchronized(lock) { miniOverlay }
        // Normal path: the overlay is dismissed and the hidden M references and timer are cleared
        // as well. Then the queue is drained before the main view is resumed.
        if (topForDestroy != null && ov != null) {
            emitEvent(topForDestroy, EVENT_SWAP_BEGIN)
            ov.dismiss()
            synchronized(lock) {
                miniOverlay = null
                miniPrevTop = null
                hiddenMini = null
                hiddenMiniOverlay = null
            }
            cancelHiddenMiniDestroy()
            cleanupDestroyQueue()
            resumeMainSurface()
            synchronized(lock) { topView }?.let { emitEvent(it, EVENT_MINI_CLOSE) }
            SentryLogcatAdapter.w(TAG, "closeMiniWithDestroy: destroyed, ${queueDesc()}")
            return true
        }

        // Fallback when the M top or the overlay is missing. Every queued M element is evicted,
        // including ones still being built.
        ov?.dismiss()
        synchronized(lock) {
            miniOverlay = null
            miniPrevTop = null
            hiddenMini = null
            hiddenMiniOverlay = null
        }
        cancelHiddenMiniDestroy()

        val removedMinis = synchronized(lock) {
            val list = mutableListOf<BundleElement>()
            runningQueue.forEach { if (it.bundleCate == BundleCate.M) list.add(it) }
            list.forEach { evictToDestroyLocked(it, "closeMiniDestroy(loading)") }
            list
        }
        // 对仍在创建中（creating=true）的 MINI，以失败回调唤醒 waiters
        removedMinis.filter { it.creating }.forEach { el ->
            val ws = takeWaiters(el)
            // Waiters of an M element still being built are told false on the main thread.
            if (ws.isNotEmpty()) {
                UiThreadUtil.runOnUiThread { ws.forEach { it.invoke(el.bundlePath, false) } }
            }
        }

        topForDestroy?.let { emitEvent(it, EVENT_SWAP_BEGIN) }
        if (topForDestroy != null || removedMinis.isNotEmpty()) cleanupDestroyQueue()

        resumeMainSurface()
        synchronized(lock) { topView }?.let { emitEvent(it, EVENT_MINI_CLOSE) }
        SentryLogcatAdapter.w(TAG, "closeMiniWithDestroy: done, ${queueDesc()}")
        return true
    }

    /**
     * 配置当前 MINI overlay 的头部样式。
     * overlay 未显示时为 no-op。
     */
    fun configureMiniHeader(title: String, backgroundColor: String, transparent: Boolean) {
        if (!UiThreadUtil.isOnUiThread()) {
            UiThreadUtil.runOnUiThread { configureMiniHeader(title, backgroundColor, transparent) }
            return
        }
        // With no overlay the call has no effect. The header values are not stored for a later
        // overlay.
        synchronized(lock) { miniOverlay }?.applyHeaderConfig(title, backgroundColor, transparent)
    }

    /**
     * overlay 的"更多"按钮点击时触发：向当前 MINI bundle 发送 mini_capsule_more 事件。
     */
    private fun emitMiniCapsuleMore() {
        // Sent only while an M element is top. Before attachMiniSurface has finished, topView is
        // still the previous element, so a tap is dropped.
        val cur = synchronized(lock) { topView }?.takeIf { it.bundleCate == BundleCate.M } ?: run {
            SentryLogcatAdapter.w(TAG, "emitMiniCapsuleMore: topView not MINI, skip")
            return
        }
        emitEvent(cur, EVENT_MINI_CAPSULE_MORE)
    }

    /** 摘除主界面 rootView（保留 reactHost）。 */
    private fun pauseMainSurface(activity: Activity) {
        // The flag is set only when a root view was found and detached. A second call does
        // nothing.
        if (mainSurfacePaused) return
        getMainRootView(activity)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            mainSurfacePaused = true
            SentryLogcatAdapter.w(TAG, "pauseMainSurface: detached")
        }
    }

    private fun resumeMainSurface() {
        // The flag is cleared before the activity lookup. A collected activity therefore ends the
        // pause without reattaching anything.
        if (!mainSurfacePaused) return
        mainSurfacePaused = false
        val activity = lastActivity?.get() ?: return
        getMainRootView(activity)?.let { root ->
            if (root.parent == null) activity.setContentView(root)
            SentryLogcatAdapter.w(TAG, "resumeMainSurface: reattached")
        }
    }

    /**
     * Same reflection chain as doSwap. Any failure gives null, which turns pause or resume into a
     * no-op.
     */
    private fun getMainRootView(activity: Activity): View? {
        return try {
            val delegateField = getFieldByType(activity.javaClass, ReactActivityDelegate::class.java)
                ?: return null
            delegateField.isAccessible = true
            val delegate = delegateField.get(activity) as? ReactActivityDelegate ?: return null
            val rdField = getFieldByType(delegate.javaClass, ReactDelegate::class.java) ?: return null
            rdField.isAccessible = true
            val rd = rdField.get(delegate) as? ReactDelegate ?: return null
            rd.reactRootView
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "getMainRootView: failed, ${e.message}")
            null
        }
    }

    /**
     * 显示队首 MINI：先切到队列中第一个已就绪的非 MINI 元素作为底层页面，
     * 必要时开启 overlay，再挂载 MINI surface，失败抛异常。
     */
    private fun showMiniHead(activity: Activity, target: BundleElement) {
        // Skips the leading copies of target, then takes the first non-M element that follows.
        // With queue [M t, N a, P b] the result is a, despite the variable name oldMini.
        val oldMini = synchronized(lock) {
            val list = mutableListOf<BundleElement>()
            var skipped = false
            for (el in runningQueue) {
                if (!skipped) {
                    if (el === target) continue
                    skipped = true
                }
                list.add(el)
            }

            list.firstOrNull { it.bundleCate != BundleCate.M }
        }
        // That element is swapped in beneath the overlay only if its host has a context. Otherwise
        // the current content stays under the overlay.
        if (oldMini != null && oldMini.reactHost?.currentReactContext != null) {
            doSwapAndTrack(activity, oldMini)
            emitEvent(oldMini, EVENT_SWAP_FINISH)
        }
        // An overlay already opened, for example by showMiniLoadingEarly, is reused. A new one is
        // created only when none exists.
        val ov = synchronized(lock) { miniOverlay }
        // 复用 beginMiniDisplay 的 overlay 创建路径
        if (ov == null) beginMiniDisplay(activity)
        if (!attachMiniSurface(activity, target)) {
            // Caught by swap or reSwapAfterTopRemoved, which log it and report failure.
            throw IllegalStateException("mini surface attach failed, path=${target.bundlePath}")
        }
    }

    // ==================== loadSwap（由 Module 调用） ====================

    /**
     * 加载并切换到指定 bundle：preload → swapWithRetry → onResult 回调；MINI 转交 loadSwapMini。
     */
    fun loadSwap(
        application: Application, bundleCode: String, bundlePath: String,
        bundleCate: BundleCate, bundleAttr: String, activity: Activity,
        onResult: ((String, Boolean) -> Unit)? = null
    ) {
        if (!UiThreadUtil.isOnUiThread()) {
            UiThreadUtil.runOnUiThread {
                loadSwap(application, bundleCode, bundlePath, bundleCate, bundleAttr, activity, onResult)
            }
            return
        }

        // MINI 显示活跃时拒绝非 MINI 加载
        if (bundleCate != BundleCate.M && isMiniDisplayActive()) {
            // Non-M loads are refused while an M is shown, before any queue change.
            SentryLogcatAdapter.w(TAG, "loadSwap: rejected, mini display active, target=$bundlePath")
            onResult?.invoke(bundlePath, false)
            return
        }

        // MINI 走独立流程（不准备 snapshot）
        if (bundleCate == BundleCate.M) {
            // M loads take their own path, with no snapshot and no swapWithRetry.
            loadSwapMini(application, bundleCode, bundlePath, bundleAttr, activity, onResult)
            return
        }

        // Only when switching away from a different top: that top receives swap_waiting and the
        // loading manager's prepareSnapshot is called.
        val prevTop = synchronized(lock) { topView }
        if (prevTop != null && prevTop.bundlePath != bundlePath) {
            emitEvent(prevTop, EVENT_SWAP_WAITING)
            HostingContext.context.loadingManager().prepareSnapshot()
        }

        
        // The preload callback runs on the main thread once the host exists or has failed.
        preload(application, bundleCode, bundlePath, bundleCate, bundleAttr) { preloadPath, ready ->
            if (!ready) { onResult?.invoke(preloadPath, false); return@preload }
            val head = synchronized(lock) { runningQueue.firstOrNull()?.bundlePath }
            // Another preload may have promoted a different element in the meantime. In that case
            // this call reports false instead of swapping to the other element.
            if (head != preloadPath) {
                // 目标已不在队首 → 不强行 swap，告知失败
                SentryLogcatAdapter.w(TAG, "loadSwap: target not at head, path=$preloadPath, head=$head")
                onResult?.invoke(preloadPath, false); return@preload
            }
            // Both deadlines start when the callback runs, not when loadSwap was called. A
            // callback at 10000 ms gives 15000 for the host and 10048 for the snapshot.
            val deadline = android.os.SystemClock.elapsedRealtime() + SWAP_RETRY_TIMEOUT_MS
            val snapshotWaitDeadline = android.os.SystemClock.elapsedRealtime() + SNAPSHOT_WAIT_TIMEOUT_MS
            swapWithRetry(activity, preloadPath, deadline, snapshotWaitDeadline, onResult)
        }
    }

    /**
     * 用于启动 MINI bundle
     * 若同 path 的 MINI 正在 hidden → reattach。
     * 否则销毁 hidden MINI，beginMiniDisplay 显示 overlay，preload 新 MINI，创建完成后 miniReadyPoll 判定时机。
     */
    private fun loadSwapMini(
        application: Application, bundleCode: String, bundlePath: String,
        bundleAttr: String, activity: Activity,
        onResult: ((String, Boolean) -> Unit)?
    ) {
        // 复用 hidden MINI 必须在 destroyHiddenMini() 之前；否则匹配会落空
        val hiddenMatch = synchronized(lock) {
            // Taking hiddenMini out under the lock lets only one caller claim it.
            hiddenMini?.takeIf { it.bundlePath == bundlePath }?.let { entry ->
                val ov = hiddenMiniOverlay
                hiddenMini = null
                hiddenMiniOverlay = null
                entry to ov
            }
        }
        val (reuseEntry, reuseOv) = hiddenMatch ?: (null to null)
        // Reuse needs both the element and its overlay.
        if (reuseEntry != null && reuseOv != null) {
            cancelHiddenMiniDestroy()
            reattachHiddenMini(activity, reuseEntry, reuseOv, onResult)
            return
        }

        // 未命中复用：销毁现有 hidden MINI
        destroyHiddenMini()

        // The overlay appears before the build starts, so it is on screen while preload works.
        beginMiniDisplay(activity)

        // preload 新 MINI，就绪后展示
        preload(application, bundleCode, bundlePath, BundleCate.M, bundleAttr) { readyPath, ready ->
            if (!ready) {
                // host build 失败：该 path 在 preload 内已移出 runningQueue
                SentryLogcatAdapter.w(TAG, "loadSwapMini: preload failed, path=$readyPath")
                // Clears the overlay and resumes the main view before reporting false.
                abortMiniDisplay("preload failed")
                onResult?.invoke(readyPath, false); return@preload
            }
            val head = synchronized(lock) { runningQueue.firstOrNull()?.bundlePath }
            if (head != readyPath) {
                // 目标已不在队首：abort display + fire false
                SentryLogcatAdapter.w(TAG, "loadSwapMini: target not at head, path=$readyPath, head=$head")
                // Another element took the head while this one was being built.
                abortMiniDisplay("target evicted")
                onResult?.invoke(readyPath, false); return@preload
            }
            // 就绪细化处理
            val deadline = android.os.SystemClock.elapsedRealtime() + SWAP_RETRY_TIMEOUT_MS
            // Hands off to miniReadyPoll with a 5000 ms budget starting now.
            miniReadyPoll(activity, readyPath, deadline, onResult)
        }
    }

    /**
     * preload 就绪后的就绪细化：每 100ms 检查目标元素状态并采取行动。
     * 复用 SWAP_RETRY_TIMEOUT_MS（5s）；不调用 prepareSnapshot。
     */
    private fun miniReadyPoll(
        activity: Activity, targetPath: String, deadline: Long,
        onResult: ((String, Boolean) -> Unit)?
    ) {
        UiThreadUtil.assertOnUiThread()
        val head = synchronized(lock) { runningQueue.firstOrNull() }
        // Already top, for example because swap showed it through showMiniHead, so this reports
        // success with nothing left to do.
        if (head?.bundlePath == targetPath && synchronized(lock) { topView } === head) {
            onResult?.invoke(targetPath, true); return
        }
        val ov = synchronized(lock) { miniOverlay }
        // A missing overlay means the display was closed during loading. The closing path has
        // already cleaned up, so only false is reported.
        if (ov == null) {
            SentryLogcatAdapter.w(TAG, "miniReadyPoll: overlay closed during loading, path=$targetPath")
            onResult?.invoke(targetPath, false); return
        }
        if (head == null || head.bundlePath != targetPath) {
            SentryLogcatAdapter.w(TAG, "miniReadyPoll: target evicted, path=$targetPath, head=${head?.bundlePath}")
            // The target lost the head, so the display is dropped and false is reported.
            abortMiniDisplay("target evicted")
            onResult?.invoke(targetPath, false); return
        }
        val host = head.reactHost
        // Polls every 100 ms until the deadline. After the deadline the display is aborted and
        // false is reported.
        if (host == null || host.currentReactContext == null) {
            if (android.os.SystemClock.elapsedRealtime() < deadline) {
                uiHandler.postDelayed({ miniReadyPoll(activity, targetPath, deadline, onResult) }, SWAP_RETRY_INTERVAL_MS)
                return
            }
            SentryLogcatAdapter.w(TAG, "miniReadyPoll: timeout, path=$targetPath not ready")
            abortMiniDisplay("not ready timeout")
            onResult?.invoke(targetPath, false); return
        }
        // 就绪：挂载到 overlay 并切到 top
        val attached = attachMiniSurface(activity, head)
        // The queue is drained only on success, because a failed attach drains it inside
        // attachMiniSurface.
        if (attached) cleanupDestroyQueue()
        onResult?.invoke(targetPath, attached)
    }

    // ==================== 渲染生命周期辅助 ====================

    /**
     * 创建并启动 target 的 surface，挂到 miniOverlay，更新 topView/lastShownAt。
     * overlay 已不存在时返回 false；挂载失败时中止 MINI 显示并驱逐 target。
     */
    private fun attachMiniSurface(activity: Activity, target: BundleElement): Boolean {
        // Not ready or no overlay returns false without aborting the display. Only a failure after
        // these checks aborts it.
        val host = target.reactHost ?: return false
        if (host.currentReactContext == null) return false
        val overlay = synchronized(lock) { miniOverlay } ?: run {
            SentryLogcatAdapter.w(TAG, "attachMiniSurface: overlay gone, path=${target.bundlePath}")
            return false
        }
        try {
            emitEvent(target, EVENT_SWAP_PREPARE)
            // Each attach creates a new surface with EnvUtil.terminalCode() as the module name and
            // no initial properties.
            val surface = host.createSurface(activity, EnvUtil.terminalCode(), null)
            surface.start()
            val surfaceView = surface.view ?: throw IllegalStateException("surface.view null, path=${target.bundlePath}")
            // attachSurface returning false is handled like any other attach failure.
            if (!overlay.attachSurface(surfaceView)) {
                throw IllegalStateException("overlay dismissed before attach, path=${target.bundlePath}")
            }
            host.onHostResume(activity)
            // Stamps the previous top and the target, as doSwapAndTrack does.
            synchronized(lock) {
                topView?.lastShownAt = android.os.SystemClock.elapsedRealtime()
                topView = target
                target.lastShownAt = android.os.SystemClock.elapsedRealtime()
            }
            lastActivity = WeakReference(activity)
            SentryLogcatAdapter.w(TAG, "attachMiniSurface: success, path=${target.bundlePath}, ${queueDesc()}")
            return true
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "attachMiniSurface: failed, path=${target.bundlePath}", e)
            // On failure the overlay is dismissed and the main view resumed. The target is evicted
            // only if it is still queued, and then the queue is drained.
            abortMiniDisplay("attach failed")
            synchronized(lock) {
                runningQueue.firstOrNull { it === target }?.let { evictToDestroyLocked(it, "attachMiniSurface failed") }
            }
            cleanupDestroyQueue()
            return false
        }
    }

    /**
     * Mini 加载失败的统一清理入口：dismiss overlay 并恢复主界面。
     */
    private fun abortMiniDisplay(reason: String) {
        // Clears the overlay references under the lock and returns early when there is no overlay,
        // so repeated calls do nothing.
        val ov = synchronized(lock) {
            val cur = miniOverlay
            miniOverlay = null
            miniPrevTop = null
            cur
        } ?: return
        ov.dismiss()
        resumeMainSurface()
        SentryLogcatAdapter.w(TAG, "abortMiniDisplay: $reason")
    }

    /**
     * swapWithRetry：每 100ms 检测 reactHost 就绪状态，就绪后 swap。
     * snapshot 最多等待到 snapshotDeadline，超时后直接 swap。
     */
    private fun swapWithRetry(activity: Activity, targetPath: String, deadline: Long, snapshotDeadline: Long, onResult: ((String, Boolean) -> Unit)?) {
        UiThreadUtil.assertOnUiThread()

        val head = synchronized(lock) { runningQueue.firstOrNull() }
        // Stops with false as soon as the target is no longer the head.
        if (head == null || head.bundlePath != targetPath) {
            SentryLogcatAdapter.w(TAG, "swapWithRetry: target evicted, path=$targetPath, head=${head?.bundlePath}")
            onResult?.invoke(targetPath, false); return
        }

        val host = head.reactHost
        // The host is not ready yet: retry in 100 ms, or give up once the 5000 ms deadline has
        // passed.
        if (host == null || host.currentReactContext == null) {
            if (android.os.SystemClock.elapsedRealtime() < deadline) {
                uiHandler.postDelayed({ swapWithRetry(activity, targetPath, deadline, snapshotDeadline, onResult) }, SWAP_RETRY_INTERVAL_MS)
            } else {
                SentryLogcatAdapter.w(TAG, "swapWithRetry: timeout, path=$targetPath not ready")
                onResult?.invoke(targetPath, false)
            }
            return
        }

        // snapshot 未就绪：截止前准备 snapshot 并重试；超时则直接 swap
        val ctx = HostingContext.context
        val loadingMgr = ctx.loadingManager()
        // The snapshot check runs only after the host is ready. Past the snapshot deadline the
        // swap goes ahead without it.
        if (!loadingMgr.isSnapshotReady()) {
            if (android.os.SystemClock.elapsedRealtime() < snapshotDeadline) {
                loadingMgr.prepareSnapshot()
                uiHandler.postDelayed({ swapWithRetry(activity, targetPath, deadline, snapshotDeadline, onResult) }, SWAP_RETRY_INTERVAL_MS)
                return
            }
            SentryLogcatAdapter.w(TAG, "swapWithRetry: snapshot not ready in time, fallback APNG, path=$targetPath")
        }

        // swap can return false on its own, for example while an M is shown, and that value is
        // passed on unchanged.
        val ok = try { swap(activity) } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "swapWithRetry: swap failed, path=$targetPath", e); false
        }
        onResult?.invoke(targetPath, ok)
    }

    // ==================== 兼容 / 辅助方法 ====================

    /**
     * bundlePath 是否已在 runningQueue 中
     */
    fun isReady(bundlePath: String): Boolean = synchronized(lock) {
        // True as soon as an element is queued, even before its host exists.
        runningQueue.any { it.bundlePath == bundlePath }
    }

    /**
     * Each getter reads under the lock, but the top can change right after it returns.
     */
    fun getTopViewHost(): ReactHost? = synchronized(lock) { topView?.reactHost }

    fun getTopViewPath(): String? = synchronized(lock) { topView?.bundlePath }

    fun getTopViewCate(): BundleCate? = synchronized(lock) { topView?.bundleCate }

    fun topViewBundleCode(): String? = synchronized(lock) { topView?.bundleCode }

    fun topViewBundlePath(): String? = synchronized(lock) { topView?.bundlePath }

    fun currentActivity(): Activity? = lastActivity?.get()

    fun registerDefault(bundlePath: String, host: ReactHost, bundleCode: String, bundleAttr: String, activity: Activity) {
        // The activity is stored before the destroyed check, so even a refused call updates
        // lastActivity.
        lastActivity = WeakReference(activity)
        // A host that has gone through destroyHostSafely is never registered again.
        if (synchronized(lock) { destroyedHosts.contains(host) }) {
            SentryLogcatAdapter.w(TAG, "registerDefault: host destroyed, skip, path=$bundlePath")
            return
        }
        val entry = synchronized(lock) {
            val existing = runningQueue.find { it.bundlePath == bundlePath }
            if (existing != null) {
                // The same path with a different host returns without touching the queue or
                // topView.
                if (existing.reactHost === host) {
                    if (runningQueue.firstOrNull() !== existing) {
                        runningQueue.remove(existing)
                        runningQueue.addFirst(existing)
                        // P 被重排到队首，执行独占规则，keep=existing 防止自身被驱逐
                        enforcePrimaryRulesLocked(existing, fullWipeWhenNoPrimary = false)
                    }
                    // Set whatever the code is. doSwap evicts on leave only when the code equals
                    // EnvUtil.assetsBundleCode().
                    existing.destroyOnLeave = true
                    existing
                } else {
                    return
                }
            } else {
                // 清除同 bundleCode 不同 path 的旧元素
                val oldPaths = runningQueue.filter { it.bundleCode == bundleCode && it.bundlePath != bundlePath }
                oldPaths.forEach { evictToDestroyLocked(it, "code replaced") }
                // The category is fixed to P here. With no other P in the queue this evicts every
                // other element.
                enforcePrimaryRulesLocked(null)
                BundleElement(bundleCode, BundleCate.P, bundlePath, bundleAttr).also {
                    it.reactHost = host
                    it.destroyOnLeave = true
                    runningQueue.addFirst(it)
                }
            }
        }
        synchronized(lock) {
            // topView is set directly and no view work happens here, unlike doSwap.
            topView = entry
            entry.lastShownAt = android.os.SystemClock.elapsedRealtime()
        }
        (HostingContext.context as HostingContext).registerRunningBundleCode(bundleCode, BundleCate.P, bundleAttr)
    }

    fun destroyAllExceptTop(reason: String) {
        // An M top is closed with destroy first, so the top kept below is the element that close
        // returned to.
        if (synchronized(lock) { topView?.bundleCate } == BundleCate.M) {
            closeMiniWithDestroy()
        }
        synchronized(lock) {
            // Everything except topView goes to destroyQueue. The actual destruction is posted
            // 2000 ms later through scheduleDeferredDestroyFlush.
            val toRemove = runningQueue.filter { it !== topView }
            toRemove.forEach {
                evictToDestroyLocked(it, reason)
            }
            // miniPrevTop 是 runningQueue 外的裸引用，需随队列条目一同清理，否则会持有已 destroy 的 host
            if (miniPrevTop != null && !runningQueue.contains(miniPrevTop)) {
                miniPrevTop = null
            }
        }
        // The hidden M element is destroyed immediately rather than deferred.
        destroyHiddenMini()
        scheduleDeferredDestroyFlush()
    }

    /**
     * 销毁已排队等待销毁的 ReactHost
     */
    fun drainDestroyQueue() {
        cleanupDestroyQueue()
    }

    /**
     * 取消延后 flush 任务并立即 drain 销毁队列。
     */
    fun flushDeferredDestroy() {
        // Removes the pending delayed flush so the same queue is not drained a second time later.
        uiHandler.removeCallbacks(deferredDestroyRunnable)
        cleanupDestroyQueue()
    }

    /**
     * A copy of the list. The elements in it are the live objects and can still change.
     */
    fun getQueueSnapshot(): List<BundleElement> = synchronized(lock) { runningQueue.toList() }

    fun removeTopOfCate(cate: BundleCate): Boolean {
        // 调度前快判——无匹配 top 直接返回 false，避免无意义 runOnUiThread 开销
        if (!UiThreadUtil.isOnUiThread()) {
            // For M the test is the same one closeMiniIfShowing uses, an overlay or an M top. For
            // other categories it compares topView's category.
            val curTopCate = synchronized(lock) {
                if (cate == BundleCate.M) { if (isMiniDisplayActiveLocked()) BundleCate.M else null }
                else topView?.bundleCate
            }
            if (curTopCate != cate) return false
            UiThreadUtil.runOnUiThread { removeTopOfCate(cate) }
            // Returns true once posted. The posted call may still find nothing to remove.
            return true
        }

        if (cate == BundleCate.M) {
            // For M, closing the display counts as the removal.
            val closed = closeMiniIfShowing()
            if (closed) return true
            // closeMiniIfShowing 返回 false 意味着 MINI 显示未激活；继续按 top 处理
        }

        // 在 lock 内完成 evict
        synchronized(lock) {
            val top = topView

            if (top == null || top.bundleCate != cate) {
                return false
            }

            // top stays topView until reSwapAfterTopRemoved replaces it. Until then
            // cleanupDestroyQueue keeps its host.
            evictToDestroyLocked(top, "removeTopOfCate($cate)")
        }

        reSwapAfterTopRemoved()
        return true
    }

    /**
     * topView 移除后的 fallback 处理：
     * 1. 若队首元素就绪——直接切换（MINI 走 showMiniHead）
     * 2. 若 queue 空——host 保留在 destroyQueue，等待后续清理
     */
    private fun reSwapAfterTopRemoved() {
        val head = synchronized(lock) { runningQueue.firstOrNull() }

        if (head == null) {
            // runningQueue 空 → host 保留在 destroyQueue，等待后续 swap 或 destroyAllExceptTop 时再销毁
            SentryLogcatAdapter.w(TAG, "remove: topView removed and queue empty, host kept in destroy queue until next swap")
            return
        }

        val activity = lastActivity?.get()
        if (activity == null) {
            SentryLogcatAdapter.w(TAG, "remove: topView removed but no activity, skip re-swap")
            return
        }

        try {
            if (head.bundleCate == BundleCate.M) {
                showMiniHead(activity, head)
            } else {
                val host = head.reactHost
                // A head without a context is left alone. topView still points at the removed
                // element, and its host stays in destroyQueue.
                if (host == null || host.currentReactContext == null) {
                    return
                }
                doSwapAndTrack(activity, head)
                emitEvent(head, EVENT_SWAP_FINISH)
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "remove: re-swap failed, path=${head.bundlePath}", e)
        } finally {
            cleanupDestroyQueue()
        }
    }

    private fun cleanupDestroyQueue() {
        // Always runs on the main thread, posting itself there when called from elsewhere.
        if (!UiThreadUtil.isOnUiThread()) {
            UiThreadUtil.runOnUiThread { cleanupDestroyQueue() }
            return
        }
        val (removed, remaining) = synchronized(lock) {
            val removed = mutableListOf<BundleElement>()
            // Elements still referenced as topView or miniPrevTop stay queued for a later call.
            // Example: destroyQueue [a, b] with topView b destroys a and leaves remaining=1.
            destroyQueue.removeAll { el ->
                if (el === topView || el === miniPrevTop) false  // 被 topView 或 miniPrevTop 引用的元素不 destroy
                else { removed.add(el); true }
            }
            removed to destroyQueue.size
        }
        if (removed.isNotEmpty()) {
            // Destruction happens outside the lock, after the list has been taken.
            removed.forEach { destroyElement(it, "destroy queue cleanup") }
            SentryLogcatAdapter.w(TAG, "cleanupDestroyQueue: destroyed=${removed.size}, remaining=$remaining")
        }
    }

    private fun destroyElement(e: BundleElement, reason: String) {
        // Destroys the host first and sets reactHost to null, so later checks treat the element as
        // not ready. The parked view is removed from its parent in a main-thread post and both
        // park slots are cleared.
        e.reactHost?.let { destroyHostSafely(it, reason) }
        e.reactHost = null
        // 从视图树中摘掉 park 的 rootView
        val parkedRoot = e.parkedRootView
        UiThreadUtil.runOnUiThread { parkedRoot?.let { (it.parent as? ViewGroup)?.removeView(it) } }
        e.parkedSurface = null
        e.parkedRootView = null
    }

    /**
     * The caller must hold the lock. An overlay without an M top, such as while an M is still
     * loading, counts as active.
     */
    private fun isMiniDisplayActiveLocked(): Boolean =
        miniOverlay != null || topView?.bundleCate == BundleCate.M

    private fun destroyHostOnUiThread(host: ReactHost, reason: String) {
        val t0 = android.os.SystemClock.elapsedRealtime()
        try {
            // invalidate runs before destroy. Errors are logged, and the time cost is logged in
            // every case.
            host.invalidate()
            host.destroy(reason, null)
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "destroyHostSafely: error ($reason)", e)
        } finally {
            val cost = android.os.SystemClock.elapsedRealtime() - t0
            SentryLogcatAdapter.w(TAG, "destroyHostOnUiThread PERF: reason=$reason, cost=${cost}ms, thread=${Thread.currentThread().name}")
        }
    }

    private fun scheduleDeferredDestroyFlush() {
        // Posting again replaces any pending flush, so several calls within 2000 ms lead to one
        // flush 2000 ms after the last call.
        uiHandler.removeCallbacks(deferredDestroyRunnable)
        uiHandler.postDelayed(deferredDestroyRunnable, 2000)
    }

    private fun destroyHostSafely(host: ReactHost, reason: String) {
        // Recorded before destruction, so registerDefault refuses the host even while its destroy
        // is still pending.
        synchronized(lock) { destroyedHosts.add(host) }
        if (UiThreadUtil.isOnUiThread()) {
            destroyHostOnUiThread(host, reason)
        } else {
            UiThreadUtil.runOnUiThread { destroyHostOnUiThread(host, reason) }
        }
    }

    // 创建 ReactHost
    private fun buildAndStartReactHost(application: Application, bundlePath: String): ReactHost? {
        // Each missing piece returns null through logNull, which preload counts as a failed build.
        val app = application as? ReactApplication ?: return logNull("app not ReactApplication")
        val rnHost = app.reactNativeHost ?: return logNull("reactNativeHost null")
        // Reads packages and the JS entry module from the app's ReactNativeHost by reflection, so
        // the new host gets the same packages. The entry defaults to index when it is not a
        // string.
        val getPkgMethod = ReactNativeHost::class.java.getDeclaredMethod("getPackages").also { it.isAccessible = true }
        val getEntryMethod = ReactNativeHost::class.java.getDeclaredMethod("getJSMainModuleName").also { it.isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val packages = getPkgMethod.invoke(rnHost) as? List<ReactPackage> ?: return logNull("packages null")
        val jsBundleEntry = (getEntryMethod.invoke(rnHost) as? String) ?: "index"

        // Each host gets its own component factory with the default components registered.
        val componentFactory = ComponentFactory()
        DefaultComponentsRegistry.register(componentFactory)
        // JS is loaded from the file at bundlePath.
        val bundleLoader = JSBundleLoader.createFileLoader(bundlePath)

        val host = ReactHostImpl(
            application.applicationContext,
            DefaultReactHostDelegate(
                jsBundleEntry,
                bundleLoader,
                packages,
                HermesInstance(),
                null,
                { e ->
                    SentryLogcatAdapter.e(TAG, "ReactHost exception", e)
                    // The exception handler logs the error and throws it again.
                    throw e
                },
                DefaultTurboModuleManagerDelegate.Builder()
            ),
            componentFactory,
            false,
            false
        )
        val t1 = System.currentTimeMillis()
        
        // If the start task is not a Task, the host is returned without the check below.
        val startTask = host.start() as? Task
        // Blocks the build thread until start completes.
        startTask?.waitForCompletion()
        // When startTask.isFaulted is true after waitForCompletion(), the start counts as failed: the
        // host is destroyed and null is returned, which preload reports as failure.
        if (startTask != null && startTask.isFaulted) { SentryLogcatAdapter.e(TAG, "start() faulted, path=$bundlePath", startTask.error); destroyHostSafely(host, "start faulted"); return null }
        val t2 = System.currentTimeMillis()
        return host
    }

    private fun logNull(msg: String): ReactHost? { SentryLogcatAdapter.e(TAG, "buildAndStart: $msg"); return null }

    // ==================== 定时扫描 ====================

    private fun scanTimeout() {
        try {
            val now = android.os.SystemClock.elapsedRealtime()
            // Example: an N last shown 16 minutes ago expires, and an M shown 6 minutes ago
            // expires. A P element or the current top never does.
            synchronized(lock) {
                val iter = runningQueue.iterator()
                while (iter.hasNext()) {
                    val el = iter.next()
                    if (el.bundleCate == BundleCate.P || el === topView) continue
                    val timeout = if (el.bundleCate == BundleCate.M) TIMEOUT_MS else TIMEOUT_NORMAL_MS
                    if ((now - el.lastShownAt) >= timeout) {
                        destroyQueue.addLast(el)
                        iter.remove()
                    }
                }
            }
            // cleanupDestroyQueue posts itself to the main thread, because this runs on the timer
            // thread.
            cleanupDestroyQueue()
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "scanTimeout: error", e)
        }
    }

    private fun scheduleTimeoutScan() {
        timeoutExecutor.schedule(
            Runnable {
                // Any Throwable is caught, so a failing scan still schedules the next one.
                try { scanTimeout() } catch (t: Throwable) {
                    SentryLogcatAdapter.e(TAG, "scanTimeout: error", t)
                }
                scheduleTimeoutScan()
            },
            TIMEOUT_SCAN_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        )
    }

    // ==================== JS Bridge 调用方法 ====================

    /**
     * 提前显示 MINI 加载浮层（幂等：已有 miniOverlay 时跳过）。
     * @return overlay 是否存在
     */
    fun showMiniLoadingEarly(activity: Activity): Boolean {
        // Switches no thread itself and reuses an existing overlay.
        beginMiniDisplay(activity)
        // True both when the overlay was just created and when it already existed.
        return synchronized(lock) { miniOverlay } != null
    }

    /**
     * 关闭 MINI overlay 上的加载动画
     */
    fun stopMiniLoading() {
        if (!UiThreadUtil.isOnUiThread()) {
            UiThreadUtil.runOnUiThread { stopMiniLoading() }
            return
        }
        // Only the loading indicator is dismissed. The overlay stays.
        synchronized(lock) { miniOverlay }?.dismissLoading()
    }

    /**
     * 返回键处理：MINI 在 top 且有 host 时交给其 ReactHost，否则尝试关闭 MINI 显示
     * @return 是否已处理
     */
    fun onBackPressedWhenMini(): Boolean {
        val curTop = synchronized(lock) { topView }
        // An M top with a host gets the back press, and the press counts as handled. Otherwise the
        // M display is closed if one is active.
        if (curTop?.bundleCate == BundleCate.M) {
            val host = curTop.reactHost
            if (host != null) {
                host.onBackPressed()
                return true
            }
        }
        return closeMiniIfShowing()
    }

    /**
     * 返回键：N 切到下一个非 MINI 元素，P 退到后台，M 关闭 MINI
     * @return 是否已处理
     */
    fun swapToNextNonMiniOnBack(): Boolean {
        val action = synchronized(lock) {
            // The return false inside the lock block leaves the method when nothing is on top.
            val curTop = topView ?: return false
            when (curTop.bundleCate) {
                // N swaps only when another non-M element is queued. If that element has no
                // context at run time, doSwapToNextNonMini does nothing, though this call still
                // returns true.
                BundleCate.N -> if (runningQueue.any { it !== curTop && it.bundleCate != BundleCate.M }) BACK_ACTION_SWAP else BACK_ACTION_NONE
                BundleCate.P -> BACK_ACTION_HOME
                BundleCate.M -> BACK_ACTION_CLOSE_MINI
            }
        }
        when (action) {
            BACK_ACTION_SWAP -> {
                if (UiThreadUtil.isOnUiThread()) doSwapToNextNonMini()
                else UiThreadUtil.runOnUiThread { doSwapToNextNonMini() }
                return true
            }
            BACK_ACTION_HOME -> {
                UiThreadUtil.runOnUiThread {
                    // Checked again on the main thread, so the task moves to the back only if a P
                    // is still top.
                    if (synchronized(lock) { topView }?.bundleCate == BundleCate.P) {
                        lastActivity?.get()?.moveTaskToBack(true)
                        SentryLogcatAdapter.w(TAG, "swapToNextNonMiniOnBack: moveTaskToBack (P at top)")
                    }
                }
                return true
            }
            BACK_ACTION_CLOSE_MINI -> {
                // May return true before the close has run, when called off the main thread.
                return closeMiniIfShowing()
            }
            else -> return false
        }
    }

    enum class BundleCate(val code: String) {
        P("P"),
        N("N"),
        M("M");

        companion object {
            /**
             * Matches either code or name, and any unknown string falls back to N. For example,
             * fromCode of X returns N.
             */
            fun fromCode(code: String): BundleCate = entries.find { it.code == code || it.name == code } ?: N
        }
    }

    private fun emitEvent(entry: BundleElement, eventName: String) {
        // Events go only to elements whose host.currentReactContext is non-null; others are skipped
        // with a log entry.
        val ctx = entry.reactHost?.currentReactContext
        if (ctx == null) {
            SentryLogcatAdapter.w(TAG, "emitEvent: context null, event=$eventName, path=${entry.bundlePath}")
            return
        }
        SentryLogcatAdapter.w(TAG, "emitEvent: send event=$eventName, code=${entry.bundleCode}, path=${entry.bundlePath}")
        // Every event carries the element's path, code and category code.
        val data = Arguments.createMap().apply {
            putString("bundlePath", entry.bundlePath)
            putString("bundleCode", entry.bundleCode)
            putString("bundleCate", entry.bundleCate.code)
        }
        ReactEventUtil.sendEvent(ctx, eventName, data)
    }

    fun notifyUpgradeFinished(versionNum: Int, buildNum: Int) {
        // Only the current top receives upgrade_finish, with the version and build numbers added
        // to the usual fields.
        val curTop = synchronized(lock) { topView }
        if (curTop == null) {
            SentryLogcatAdapter.w(TAG, "notifyUpgradeFinished: no topView")
            return
        }
        val ctx = curTop.reactHost?.currentReactContext
        if (ctx == null) {
            SentryLogcatAdapter.w(TAG, "notifyUpgradeFinished: context null, path=${curTop.bundlePath}")
            return
        }
        val data = Arguments.createMap().apply {
            putString("bundlePath", curTop.bundlePath)
            putString("bundleCode", curTop.bundleCode)
            putString("bundleCate", curTop.bundleCate.code)
            putInt("versionNum", versionNum)
            putInt("buildNum", buildNum)
        }
        SentryLogcatAdapter.w(TAG, "notifyUpgradeFinished: send event=$EVENT_UPGRADE_FINISH, code=${curTop.bundleCode}, version=$versionNum-$buildNum")
        ReactEventUtil.sendEvent(ctx, EVENT_UPGRADE_FINISH, data)
    }

    // ==================== 跨 Bundle 通信 ====================

    /**
     * 向所有包含有效 ReactContext 的 runningQueue 与 hiddenMini 广播。
     * @param sourceContext 发起调用的 ReactContext（用于反查发起方 BundleElement；为 null 或未找到时 sourceBundleCode 为空字符串）
     */
    fun broadcastToBundles(eventName: String, payload: ReadableMap?, sourceContext: ReactContext?) {
        val allElements: List<BundleElement> = synchronized(lock) {
            buildList {
                // hiddenMini is included, so a hidden M still gets broadcasts while its host
                // lives.
                addAll(runningQueue)
                hiddenMini?.let { add(it) }
            }
        }
        // 过滤有效 ReactContext 目标
        val targets = allElements.filter { it.reactHost?.currentReactContext != null }
        // The source is identified by ReactContext identity and never receives its own broadcast.
        val sourceElement = sourceContext?.let { sc ->
            targets.find { it.reactHost?.currentReactContext === sc }
        }
        SentryLogcatAdapter.w(TAG, "broadcastToBundles: event=$eventName, targets=${targets.size}, source=${sourceElement?.bundleCode ?: "unknown"}")
        targets.forEach { el ->
            if (el === sourceElement) return@forEach
            val ctx = el.reactHost?.currentReactContext ?: return@forEach
            val data = Arguments.createMap().apply {
                putString("eventName", eventName)
                // A null payload is sent as an explicit null field.
                payload?.let { putMap("payload", it) } ?: putNull("payload")
                putString("sourceBundleCode", sourceElement?.bundleCode ?: "")
                putString("sourceBundlePath", sourceElement?.bundlePath ?: "")
                putString("sourceBundleCate", sourceElement?.bundleCate?.code ?: "")
            }
            ReactEventUtil.sendEvent(ctx, EVENT_BUNDLE_BROADCAST, data)
        }
    }

    private fun cancelHiddenMiniDestroy() {
        // cancel(false) does not interrupt a destroy that is already running on the timer thread.
        hiddenMiniDestroyTask?.cancel(false)
        hiddenMiniDestroyTask = null
    }

    private fun scheduleHiddenMiniDestroy() {
        // Replaces any pending timer. The task calls destroyHiddenMini from the timer thread, and
        // that method posts itself to the main thread.
        cancelHiddenMiniDestroy()
        hiddenMiniDestroyTask = timeoutExecutor.schedule(
            Runnable { destroyHiddenMini() },
            TIMEOUT_MS,
            TimeUnit.MILLISECONDS
        )
    }

    fun destroyHiddenMini() {
        if (!UiThreadUtil.isOnUiThread()) {
            UiThreadUtil.runOnUiThread { destroyHiddenMini() }
            return
        }
        // Takes both references under the lock, so reuse and destroy cannot both get the element.
        val (entry, ov) = synchronized(lock) {
            val e = hiddenMini
            val o = hiddenMiniOverlay
            hiddenMini = null
            hiddenMiniOverlay = null
            e to o
        }
        cancelHiddenMiniDestroy()
        ov?.dismiss()
        entry?.let {
            // hiddenMini is outside runningQueue, so it is destroyed directly rather than through
            // destroyQueue.
            destroyElement(it, "hidden mini destroy")
            SentryLogcatAdapter.w(TAG, "destroyHiddenMini: destroyed, path=${it.bundlePath}")
        }
    }

    private fun reattachHiddenMini(
        activity: Activity,
        entry: BundleElement,
        ov: MiniBundleOverlay,
        onResult: ((String, Boolean) -> Unit)?
    ) {
        synchronized(lock) {
            // Makes room in the order N first, then M. The element is added whether or not
            // anything was evicted.
            if (runningQueue.size >= MAX_TOTAL) {
                val evictedN = evictLeastRecentlyShownLocked { it.bundleCate == BundleCate.N }
                if (evictedN == null) {
                    evictLeastRecentlyShownLocked { it.bundleCate == BundleCate.M }
                }
            }
            runningQueue.addFirst(entry)
        }
        emitEvent(entry, EVENT_SWAP_PREPARE)
        // The overlay is shown again with its loading indicator dismissed at once.
        ov.show()
        ov.dismissLoading()
        entry.reactHost?.onHostResume(activity)
        pauseMainSurface(activity)
        synchronized(lock) {
            // miniPrevTop takes the previous top, as in beginMiniDisplay, so closing returns
            // there.
            miniPrevTop = topView
            miniOverlay = ov
            topView = entry
            entry.lastShownAt = android.os.SystemClock.elapsedRealtime()
        }
        lastActivity = WeakReference(activity)
        cleanupDestroyQueue()
        SentryLogcatAdapter.w(TAG, "reattachHiddenMini: resumed, path=${entry.bundlePath}, ${queueDesc()}")
        // Success is reported at once, with no readiness poll as in loadSwapMini.
        onResult?.invoke(entry.bundlePath, true)
    }

}
