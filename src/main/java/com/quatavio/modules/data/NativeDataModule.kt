/*
 * React Native bridge module whose main job is keeping groups of linked scroll views at the same
 * offset, plus assorted device helpers that each settle a promise. Links form an undirected graph
 * in linkedScrollTags. Each scroll-change listener records its view's offset in
 * pendingScrollOffsets and posts an animation-frame callback to flushPendingScrollSync, which
 * walks the graph breadth-first and copies positions to neighbours. Touch listeners decide which
 * view is the fling authority, which views are under a finger and which are fling-protected; the
 * flush reads all three sets. Link and unlink requests are queued and run together on the main
 * thread at the next frame, before any scroll wiring happens.
 */
package com.quatavio.modules.data

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.HorizontalScrollView
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import com.quatavio.NativeDataModuleSpec
import com.quatavio.base.download.ImageSaveUtils
import com.quatavio.base.ext.toJson
import com.quatavio.base.image.ChooseImageUtils
import com.quatavio.base.image.ChooseImageUtils.ImageMulitListener
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.base.lifecycle.OrientationLockState
import com.quatavio.context.ConfigProvider
import com.quatavio.context.DispatcherTaskScope
import com.quatavio.context.PermissionAction
import com.quatavio.modules.data.a4print.A4PrintUtils
import com.quatavio.modules.data.calendar.CalendarSelectDialog
import com.quatavio.modules.data.calendar.DateSelectUtils
import com.quatavio.utils.BitmapUtil
import com.quatavio.utils.LocationUtil
import com.quatavio.utils.MediaPlayUtil
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.launch

/**
 * Construction stores this object in the companion instance. The gesture and link state below is
 * read and written from touch, scroll-change, animation-frame and main-looper callbacks; only
 * pendingLinkOps is a concurrent collection.
 */
@ReactModule(name = "NativeDataModule")
class NativeDataModule(val reactContext: ReactApplicationContext) :
    NativeDataModuleSpec(reactContext) {
    val TAG: String = "NativeDataModule"
    /**
     * Kept so that selectDate ignores a new request while a picker is still showing.
     */
    private var datePickerDialog: Dialog? = null
    /**
     * Kept so that selectCalendarData ignores a new request while the calendar is showing; cleared
     * on dismiss or on selection.
     */
    private var calendarDialog: CalendarSelectDialog? = null
    /**
     * Undirected adjacency map: doLinkScrollView adds each tag to the other's set, so every link
     * is stored twice. A key disappears when its set empties on unlink, or when the tag is dropped
     * as a ghost.
     */
    private val linkedScrollTags = mutableMapOf<Int, MutableSet<Int>>()
    /**
     * Raw authority position seen at the previous flush, used to measure the authority's movement
     * per frame.
     */
    private var lastAuthorityPosition: Pair<Int, Int>? = null

    /**
     * Smoothed per-frame X movement of the authority; 0 means no history, and every new touch down
     * resets it. Example: with 0 stored, a delta of 20 is taken as is; a following delta of 15
     * gives (20 + 15) / 2 = 17.
     */
    private var authorityDeltaXEMA: Int = 0
    /**
     * Uptime of the latest event on any linked view.
     */
    private var lastTouchEventAt: Long = 0L
    /**
     * Views currently under a finger; the flush never writes positions into them.
     */
    private val touchedTags = mutableSetOf<Int>()
    /**
     * Tags whose touch down was already handled in this gesture, so repeated ACTION_MOVE calls to
     * handleTouchDown act only once.
     */
    private val pendingTouchDowns = mutableSetOf<Int>()
    /**
     * Weak keys let a discarded view drop out of the map once it is garbage collected.
     */
    private val viewTagMap = java.util.WeakHashMap<View, Int>()

    /**
     * Views just released by the finger; the flush skips them as targets so their own fling is not
     * overwritten, until isFlingProtected expires them.
     */
    private val flingProtectedTags = mutableSetOf<Int>()
    /**
     * Release time per protected tag, compared with FLING_PROTECT_MAX_MS.
     */
    private val flingProtectedAt = mutableMapOf<Int, Long>()

    /**
     * Offsets reported by scroll listeners since the last flush. Entries are removed right after
     * code scrolls a view itself, because scrollTo calls the listener synchronously and the echo
     * would otherwise start another propagation.
     */
    private val pendingScrollOffsets = mutableMapOf<Int, Pair<Int, Int>>()
    /**
     * Retry counts for links whose views did not resolve yet, keyed by "smaller-larger" tag so the
     * argument order does not matter.
     */
    private val linkRetryCount = mutableMapOf<String, Int>()

    /**
     * Consecutive failed resolves of a neighbour during flushes; at 30 the tag is removed as a
     * ghost.
     */
    private val ghostTagFailCount = mutableMapOf<Int, Int>()

    /**
     * Counts only flushes that had pending offsets; serves as the clock for
     * CORRECTION_COOLDOWN_FRAMES.
     */
    private var flushFrameCounter = 0

    /**
     * Tag of the most recent touch down; its connected group follows it. Cleared by
     * resetScrollGroup and when the tag is unlinked.
     */
    private var flingAuthorityTag: Int? = null

    private val FLING_DRIFT_TOLERANCE_PX = 4
    /**
     * On touch down, a touched view whose X differs from the link center by more than this is
     * snapped to the center first.
     */
    private val AUTHORITY_ALIGN_THRESHOLD_PX = 20

    // Frame of the last drift correction per tag
    private val lastCorrectionFrame = mutableMapOf<Int, Int>()
    /**
     * Example: a tag corrected at flush 100 can be corrected again from flush 160 on.
     */
    private val CORRECTION_COOLDOWN_FRAMES = 60

    /**
     * A per-frame authority movement larger than this on either axis is treated as a jump, and no
     * prediction is made.
     */
    private val MAX_PREDICT_DELTA_PX = 300

    /**
     * Filled by linkScrollView and unlinkScrollView and drained on the main thread by
     * drainPendingLinkOps.
     */
    private val pendingLinkOps = ConcurrentLinkedQueue<Runnable>()
    /**
     * Ensures only one drain is scheduled for a burst of link operations.
     */
    private var linkDrainScheduled = false

    companion object {
        /**
         * Example: a view released at uptime 1000 is no longer protected when checked after 2200.
         */
        private const val FLING_PROTECT_MAX_MS = 1200L

        @Volatile
        var instance: NativeDataModule? = null
            private set
    }

    init {
        instance = this
    }

    // Stops the fling of every resolvable tag; returns the tags that could not be resolved yet
    private fun stopWaveFor(tags: Set<Int>): Set<Int> {
        if (tags.isEmpty()) return emptySet()
        // Tags are resolved through the Fabric UI manager; without it nothing can be resolved, so
        // every tag is reported back as unresolved.
        val scrollRegistry = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC)
        if (scrollRegistry == null) return tags
        val dead = mutableSetOf<Int>()
        // Views that resolve but are not vertical or horizontal scroll views are left alone and
        // not counted as unresolved.
        tags.forEach { waveTag ->
            val view = scrollRegistry.resolveView(waveTag)
            if (view == null) {
                dead.add(waveTag)
            } else if (view is android.widget.ScrollView) {
                // A zero-velocity fling replaces any fling that is running, which halts it.
                view.fling(0)
            } else if (view is HorizontalScrollView) {
                view.fling(0)
            }
        }
        return dead
    }

    /**
     * Retries stopWaveFor every 20 ms on the tags still unresolved, at most attemptsLeft times.
     * Example: handleTouchDown passes 5, so retries stop about 100 ms later.
     */
    private fun stopWaveRetry(tags: Set<Int>, attemptsLeft: Int) {
        if (tags.isEmpty() || attemptsLeft <= 0) return
        android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
            val stillDead = stopWaveFor(tags)
            if (stillDead.isNotEmpty()) {
                stopWaveRetry(stillDead, attemptsLeft - 1)
            }
        }, 20)
    }

    /**
     * Maps the view to its tag for onRowTouchDown and resetScrollGroup, and installs a listener
     * that replaces any earlier touch listener on the view.
     */
    private fun attachTouchListener(view: View, tag: Int) {
        viewTagMap[view] = tag
        view.setOnTouchListener { _, event ->
            lastTouchEventAt = SystemClock.uptimeMillis()
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                    handleTouchDown(tag)
                }
                MotionEvent.ACTION_MOVE -> {
                    // Move events also count as a touch down, so a gesture whose DOWN was missed
                    // still takes authority; pendingTouchDowns keeps the work to once per gesture.
                    handleTouchDown(tag)
                    touchedTags.add(tag)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    touchedTags.remove(tag)
                    // On release the view is fling-protected, so its own fling is not overwritten
                    // while the flush propagates it.
                    flingProtectedTags.add(tag)
                    flingProtectedAt[tag] = SystemClock.uptimeMillis()
                    pendingTouchDowns.remove(tag)
                }
            }
            // Returning false leaves the event to the scroll view's own handling.
            false
        }
    }

    /**
     * Lets other code report a touch down for a view that was linked earlier; views that were
     * never linked are ignored.
     */
    fun onRowTouchDown(view: View) {
        val tag = viewTagMap[view] ?: return
        handleTouchDown(tag)
    }

    /**
     * Scrolls every untouched view in the connected group to x, keeping each view's own Y, and
     * stops its fling. All fling protection is cleared first. Returns false only for a view that
     * is not linked, and true even when nothing could be resolved.
     */
    fun resetScrollGroup(view: View, x: Int): Boolean {
        val tag = viewTagMap[view] ?: return false
        flingProtectedTags.clear()
        flingProtectedAt.clear()
        flingAuthorityTag = null

        // Collects the whole connected component breadth-first; add returning false skips tags
        // that are already in the group.
        val group = mutableSetOf<Int>()
        val bfs = ArrayDeque<Int>()
        bfs.addLast(tag)
        while (bfs.isNotEmpty()) {
            val t = bfs.removeFirst()
            if (!group.add(t)) continue
            linkedScrollTags[t]?.forEach { bfs.addLast(it) }
        }
        val scrollRegistry = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC) ?: return true
        for (rowTag in group) {
            if (rowTag in touchedTags) continue
            val ssv = scrollRegistry.resolveView(rowTag) ?: continue
            ssv.scrollTo(x, ssv.scrollY)
            if (ssv is android.widget.ScrollView) {
                ssv.fling(0)
            } else if (ssv is HorizontalScrollView) {
                ssv.fling(0)
            }
            // Recording the written position lets the next flush skip writing the same offset
            // again.
            lastSyncedPositions[rowTag] = Pair(x, ssv.scrollY)
            pendingScrollOffsets.remove(rowTag)
        }
        return true
    }

    /**
     * Starts a gesture on tag: makes it the fling authority and stops flings in every untouched
     * view reachable from it.
     */
    private fun handleTouchDown(tag: Int) {
        val now = SystemClock.uptimeMillis()
        // More than 500 ms since the last touch event means the earlier gesture state is stale.
        // Only calls from onRowTouchDown can see such a gap, because the listener updates
        // lastTouchEventAt first.
        if (now - lastTouchEventAt > 500L) {
            pendingTouchDowns.remove(tag)
            touchedTags.clear()
        }

        if (!pendingTouchDowns.add(tag)) return

        // A new gesture ends all fling protection and discards the smoothed authority delta.
        flingProtectedTags.clear()
        flingProtectedAt.clear()
        touchedTags.add(tag)
        authorityDeltaXEMA = 0

        val tagIsFling = flingAuthorityTag == tag

        val scrollRegistry = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC)

        // If another tag in the group has more links, the touched view joins at that tag's X
        // unless it is already the authority. Example: touched at X 130, center at 100, dx 30 >
        // 20, so it scrolls to 100; at 115 it stays.
        val linkCtr = findLinkCenter(tag)
        if (linkCtr != null && linkCtr != tag) {
            if (!tagIsFling) {
                val vA = scrollRegistry?.resolveView(tag)
                val vC = scrollRegistry?.resolveView(linkCtr)
                if (vA != null && vC != null) {
                    val dx = Math.abs(vA.scrollX - vC.scrollX)
                    if (dx > AUTHORITY_ALIGN_THRESHOLD_PX) {
                        vA.scrollTo(vC.scrollX, vC.scrollY)
                        pendingScrollOffsets.remove(tag)
                    }
                }
            }
        }

        // When the touched view already was the authority, its current offset is queued and a
        // flush requested, so the followers catch up with where it stopped.
        if (tagIsFling && scrollRegistry != null) {
            val view = scrollRegistry.resolveView(tag)
            if (view != null) {
                pendingScrollOffsets[tag] = Pair(view.scrollX, view.scrollY)
                ensureSyncFrame(view)
            }
        }
        flingAuthorityTag = tag

        // Unresolved views are retried up to 5 times by stopWaveRetry.
        val dead = propagateFling(tag, 0)
        if (dead.isNotEmpty()) {
            stopWaveRetry(dead, 5)
        }
        // Drops the tag's cached last-written position, so the cache does not suppress writes to
        // it once it follows again.
        lastSyncedPositions.remove(tag)
    }

    /**
     * Removes a tag from every per-gesture collection and drops its authority role; the link graph
     * is left unchanged.
     */
    private fun clearTagGestureState(tag: Int) {
        touchedTags.remove(tag)
        flingProtectedTags.remove(tag)
        flingProtectedAt.remove(tag)
        pendingTouchDowns.remove(tag)
        pendingScrollOffsets.remove(tag)
        lastSyncedPositions.remove(tag)
        lastCorrectionFrame.remove(tag)
        if (flingAuthorityTag == tag) {
            flingAuthorityTag = null
        }
    }

    // Returns -1 when a view is missing, 1 when the target was snapped to the authority, else 0
    private fun correctFlingDrift(targetTag: Int, authorityTag: Int?, registry: UIManager): Int {
        if (authorityTag == null || authorityTag == targetTag) return 0
        val targetView = registry.resolveView(targetTag) ?: return -1
        val authorityView = registry.resolveView(authorityTag) ?: return -1
        val dx = targetView.scrollX - authorityView.scrollX
        val dy = targetView.scrollY - authorityView.scrollY
        // Drift within 4 px on both axes counts as aligned. Example: dx 3 and dy 0 return 0
        // without moving.
        if (Math.abs(dx) <= FLING_DRIFT_TOLERANCE_PX && Math.abs(dy) <= FLING_DRIFT_TOLERANCE_PX) return 0
        val lastCorrection = lastCorrectionFrame[targetTag]
        // A tag snapped less than 60 counted flushes ago is left alone, so repeated snaps do not
        // fight a running fling.
        if (lastCorrection != null && (flushFrameCounter - lastCorrection) < CORRECTION_COOLDOWN_FRAMES) return 0
        lastCorrectionFrame[targetTag] = flushFrameCounter
        targetView.scrollTo(authorityView.scrollX, authorityView.scrollY)
        if (targetView is android.widget.ScrollView) {
            targetView.fling(0)
        } else if (targetView is HorizontalScrollView) {
            targetView.fling(0)
        }
        // Removes the listener's echo of the snap, so it is not propagated as a new scroll.
        pendingScrollOffsets.remove(targetTag)
        return 1
    }

    /**
     * Runs the queued operations in FIFO order; operations added while draining run in the same
     * pass.
     */
    private fun drainPendingLinkOps() {
        var op = pendingLinkOps.poll()
        while (op != null) {
            op.run()
            op = pendingLinkOps.poll()
        }
    }

    private fun enqueueLinkOp(op: Runnable) {
        pendingLinkOps.add(op)
        if (linkDrainScheduled) return
        linkDrainScheduled = true
        val activity = KtxActivityManger.currentActivity
        val decor = activity?.window?.decorView
        // Preferring the decor view's animation callback runs link changes at the next frame;
        // without a window the main looper is used.
        if (decor != null) {
            decor.postOnAnimation {
                // The flag is reset before draining, so an operation enqueued during the drain
                // schedules its own pass.
                linkDrainScheduled = false
                drainPendingLinkOps()
            }
        } else {
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                linkDrainScheduled = false
                drainPendingLinkOps()
            }
        }
    }

    /**
     * Each scroll event posts one flush. The first flush of a frame takes all pending offsets, and
     * later ones return early on the empty map.
     */
    private fun ensureSyncFrame(scrollView: View) {
        scrollView.postOnAnimation { flushPendingScrollSync() }
    }

    // The tag with the most links in the group reachable from the given tag
    private fun findLinkCenter(tag: Int): Int? {
        val visited = mutableSetOf<Int>()
        val bfs = ArrayDeque<Int>()
        var best: Int? = null
        var bestSize = -1
        bfs.addLast(tag)
        visited.add(tag)
        while (bfs.isNotEmpty()) {
            val current = bfs.removeFirst()
            val size = linkedScrollTags[current]?.size ?: 0
            // The comparison is strict, so on a tie the tag found first in breadth-first order
            // wins. Example: A linked to B, B linked to A and C gives sizes 1, 2, 1, so B. An
            // unlinked tag returns itself (0 > -1).
            if (size > bestSize) {
                bestSize = size
                best = current
            }
            linkedScrollTags[current]?.forEach { neighbor ->
                if (visited.add(neighbor)) {
                    bfs.addLast(neighbor)
                }
            }
        }
        return best
    }

    // Propagates the scroll offsets collected during this frame to all linked views
    private fun flushPendingScrollSync() {
        // Nothing pending means no counted frame, so the cooldown clock only advances on frames
        // with scroll activity.
        if (pendingScrollOffsets.isEmpty()) return
        flushFrameCounter++
        val snapshot = pendingScrollOffsets.toMap()
        pendingScrollOffsets.clear()
        val scrollRegistry = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC) ?: return
        val authorityTag = flingAuthorityTag
        // True while the authority is within its post-release protection, that is while its own
        // fling is still running.
        val aStillSettling = authorityTag != null && isFlingProtected(authorityTag)

        // The authority's connected component; drift correction only applies to tags inside it.
        val flingGroup = mutableSetOf<Int>()
        if (authorityTag != null) {
            val bfs = ArrayDeque<Int>()
            bfs.addLast(authorityTag)
            while (bfs.isNotEmpty()) {
                val t = bfs.removeFirst()
                if (!flingGroup.add(t)) continue
                linkedScrollTags[t]?.forEach { n -> bfs.addLast(n) }
            }
        }

        val corrected = mutableSetOf<Int>()
        val ghosts = mutableSetOf<Int>()

        // Seeded with every tag that reported a scroll. Tags reached by propagation are enqueued
        // only after being written and marked corrected, and corrected tags are skipped
        // afterwards, so each is added at most once that way.
        val bfs = ArrayDeque<Int>()
        for ((tag, _) in snapshot) {
            bfs.addLast(tag)
        }

        // Last measured X movement of the authority view, 0 when no prediction was made
        var deltaX = 0
        while (bfs.isNotEmpty()) {
            val currentTag = bfs.removeFirst()
            val currentView = scrollRegistry.resolveView(currentTag) ?: continue
            val isAuthority = authorityTag != null && currentTag == authorityTag

            // A follower in the authority's group that scrolled by itself is snapped to the
            // authority if it drifted past tolerance, and it is then not used as a propagation
            // source. When the authority did not report this frame, correctFlingDrift decides from
            // live positions.
            if (!isAuthority && currentTag in flingGroup) {
                if (currentTag in touchedTags || isFlingProtected(currentTag)) continue
                val selfPos = snapshot[currentTag]
                val snapAuthority = authorityTag?.let { a -> snapshot[a] }
                if (!aStillSettling &&
                    (snapAuthority == null || selfPos != null &&
                        (Math.abs(selfPos.first - snapAuthority.first) > FLING_DRIFT_TOLERANCE_PX ||
                            Math.abs(selfPos.second - snapAuthority.second) > FLING_DRIFT_TOLERANCE_PX)) &&
                    correctFlingDrift(currentTag, authorityTag, scrollRegistry) != 0
                ) {
                    continue
                }
            }

            var scrollX = currentView.scrollX
            var scrollY = currentView.scrollY
            // Prediction example: last authority X 100, now 120, delta 20, smoothed 0, so 20 and
            // target X 140. Next frame at 135, delta 15, smoothed (20 + 15) / 2 = 17, target 152.
            // Y uses the raw delta without smoothing.
            if (isAuthority) {
                val rawX = scrollX
                val rawY = scrollY
                val lastPos = lastAuthorityPosition
                // No prediction while a finger is on the authority. The raw position is still
                // stored below for the next frame.
                if (lastPos != null && currentTag !in touchedTags) {
                    deltaX = rawX - lastPos.first
                    val deltaY = rawY - lastPos.second
                    if (Math.abs(deltaX) <= MAX_PREDICT_DELTA_PX &&
                        Math.abs(deltaY) <= MAX_PREDICT_DELTA_PX
                    ) {
                        // Predict the next authority position from a smoothed X delta
                        authorityDeltaXEMA = if (authorityDeltaXEMA == 0) deltaX else (authorityDeltaXEMA + deltaX) / 2
                        scrollX = rawX + authorityDeltaXEMA
                        scrollY = rawY + deltaY
                    } else {
                        deltaX = 0
                    }
                } else {
                    deltaX = 0
                }
                lastAuthorityPosition = Pair(rawX, rawY)
            }

            // Tags without links contribute nothing to propagate.
            val neighbors = linkedScrollTags[currentTag] ?: continue
            if (neighbors.isEmpty()) continue

            for (neighbor in neighbors) {
                if (neighbor in touchedTags) continue
                if (isFlingProtected(neighbor)) continue
                // A neighbour that reported its own scroll is never overwritten with this source's
                // position. It is only drift-corrected toward the authority, and only if it is in
                // the authority's group and the authority is not settling.
                if (snapshot.containsKey(neighbor)) {
                    if (neighbor in corrected) continue
                    if (neighbor !in flingGroup) continue
                    if (aStillSettling) continue
                    val snapAuthority = authorityTag?.let { a -> snapshot[a] }
                    val selfPos = snapshot[neighbor]
                    if (snapAuthority != null) {
                        if (selfPos == null) continue
                        val drift = Math.abs(selfPos.first - snapAuthority.first)
                        val driftY = Math.abs(selfPos.second - snapAuthority.second)
                        if (drift <= FLING_DRIFT_TOLERANCE_PX && driftY <= FLING_DRIFT_TOLERANCE_PX) {
                            continue
                        }
                    }
                    val status = correctFlingDrift(neighbor, authorityTag, scrollRegistry)
                    if (status != 0) {
                        corrected.add(neighbor)
                    }
                } else {
                    if (neighbor in corrected) continue
                    // While the authority settles, never move a neighbor backwards against the fling direction
                    if (aStillSettling && deltaX != 0 && currentTag in flingGroup) {
                        val last = lastSyncedPositions[neighbor]
                        if (last != null) {
                            if (deltaX > 0) {
                                if (scrollX < last.first) scrollX = last.first
                            } else {
                                if (scrollX > last.first) scrollX = last.first
                            }
                        }
                    }
                    val last = lastSyncedPositions[neighbor]
                    // Skips the write when X is within 2 px of the last written value and Y is
                    // unchanged. Example: last X 100, new X 101 is skipped; 103 is written.
                    if (last == null || Math.abs(last.first - scrollX) > LINK_CACHE_TOLERANCE_PX || last.second != scrollY) {
                        val neighborView = scrollRegistry.resolveView(neighbor)
                        if (neighborView == null) {
                            // A neighbour unresolved in 30 flushes is dropped, while a resolved
                            // view without a window token is dropped at once.
                            val fails = (ghostTagFailCount[neighbor] ?: 0) + 1
                            ghostTagFailCount[neighbor] = fails
                            if (fails >= 30) {
                                ghosts.add(neighbor)
                            }
                        } else if (neighborView.getWindowToken() == null) {
                            ghosts.add(neighbor)
                        } else {
                            ghostTagFailCount.remove(neighbor)
                            corrected.add(neighbor)
                            neighborView.scrollTo(scrollX, scrollY)
                            lastSyncedPositions[neighbor] = Pair(scrollX, scrollY)
                            pendingScrollOffsets.remove(neighbor)
                            // A written neighbour becomes a source itself, so positions spread
                            // through chains of links in one frame.
                            bfs.addLast(neighbor)
                        }
                    }
                }
            }
        }
        // Ghosts are removed after the traversal, because the link sets are iterated during it.
        ghosts.forEach { removeGhostTag(it) }
    }

    /**
     * Expires protection lazily when queried; a protected tag without a timestamp stays protected
     * until cleared.
     */
    private fun isFlingProtected(tag: Int): Boolean {
        if (tag !in flingProtectedTags) return false
        val protectedAt = flingProtectedAt[tag]
        if (protectedAt != null && (SystemClock.uptimeMillis() - protectedAt) > FLING_PROTECT_MAX_MS) {
            flingProtectedTags.remove(tag)
            flingProtectedAt.remove(tag)
            return false
        }
        return true
    }

    /**
     * Collects every tag reachable from sourceTag except the source and touched views, and stops
     * their flings; returns the ones that could not be resolved.
     */
    private fun propagateFling(sourceTag: Int, velocityX: Int): Set<Int> {
        val dead = mutableSetOf<Int>()
        val visited = mutableSetOf<Int>()
        val bfs = ArrayDeque<Int>()
        bfs.addLast(sourceTag)
        visited.add(sourceTag)
        while (bfs.isNotEmpty()) {
            val current = bfs.removeFirst()
            val neighbors = linkedScrollTags[current] ?: continue
            if (neighbors.isEmpty()) continue
            for (neighbor in neighbors) {
                if (neighbor in visited) continue
                visited.add(neighbor)
                if (neighbor !in touchedTags) {
                    dead.add(neighbor)
                }
                bfs.addLast(neighbor)
            }
        }
        return stopWaveFor(dead)
    }

    /**
     * Removes the tag as a key and from every neighbour set, together with its fail count and
     * pending offset.
     */
    private fun removeGhostTag(ghostTag: Int) {
        linkedScrollTags.remove(ghostTag)
        linkedScrollTags.values.forEach { it.remove(ghostTag) }
        ghostTagFailCount.remove(ghostTag)
        pendingScrollOffsets.remove(ghostTag)
    }

    /**
     * X values within this many pixels of the last written position count as the same position.
     */
    private val LINK_CACHE_TOLERANCE_PX = 2
    /**
     * Last position that code wrote into each tag, used by the flush to skip redundant scrollTo
     * calls.
     */
    private val lastSyncedPositions = mutableMapOf<Int, Pair<Int, Int>>()

    /**
     * Runs on the main thread from the link queue or from its own retry posts. Records the link,
     * wires listeners to both views and aligns them once.
     */
    fun doLinkScrollView(reactTag1: Double, reactTag2: Double, promise: Promise?) {
        val scrollRegistry = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC)
        // Without the Fabric UI manager the promise resolves with an empty string and no link is
        // recorded.
        if (scrollRegistry == null) {
            promise?.resolve("")
            return
        }
        val tag1 = reactTag1.toInt()
        val tag2 = reactTag2.toInt()

        try {
            // The link is recorded before the views are resolved, so it stays in the graph even
            // when they never resolve.
            linkedScrollTags.getOrPut(tag1) { mutableSetOf() }.add(tag2)
            linkedScrollTags.getOrPut(tag2) { mutableSetOf() }.add(tag1)

            val scrollView1 = scrollRegistry.resolveView(tag1)
            val scrollView2 = scrollRegistry.resolveView(tag2)

            // Up to 3 retries 100 ms apart, calling this method directly and not through the
            // queue. Example: the first call plus 3 retries make 4 attempts; after that the
            // promise resolves and the count is cleared.
            if (scrollView1 == null || scrollView2 == null) {
                val pairKey = if (tag1 < tag2) "$tag1-$tag2" else "$tag2-$tag1"
                val retryCount = linkRetryCount.getOrPut(pairKey) { 0 }
                if (retryCount < 3) {
                    linkRetryCount[pairKey] = retryCount + 1
                    android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                        doLinkScrollView(reactTag1, reactTag2, promise)
                    }, 100)
                } else {
                    linkRetryCount.remove(pairKey)
                    promise?.resolve("")
                }
                return
            }

            val pairKey = if (tag1 < tag2) "$tag1-$tag2" else "$tag2-$tag1"
            linkRetryCount.remove(pairKey)

            attachTouchListener(scrollView1, tag1)
            attachTouchListener(scrollView2, tag2)

            // Each listener records only its own tag, so replacing it when the view is linked to
            // another partner keeps behaviour the same.
            scrollView1.setOnScrollChangeListener { view, scrollX, scrollY, _, _ ->
                pendingScrollOffsets[tag1] = Pair(scrollX, scrollY)
                ensureSyncFrame(view)
            }
            scrollView2.setOnScrollChangeListener { view, scrollX, scrollY, _, _ ->
                pendingScrollOffsets[tag2] = Pair(scrollX, scrollY)
                ensureSyncFrame(view)
            }

            // Posted so alignment happens after the listeners are in place. The view with fewer
            // links adopts the other's position, and on a tie view2 follows view1. Example: tag1
            // with 3 links and tag2 with 1 means view2 scrolls to view1.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                if (scrollView1.scrollX == scrollView2.scrollX && scrollView1.scrollY == scrollView2.scrollY) {
                    return@post
                }
                val size1 = linkedScrollTags[tag1]?.size ?: 0
                val size2 = linkedScrollTags[tag2]?.size ?: 0
                if (size1 < size2) {
                    scrollView1.scrollTo(scrollView2.scrollX, scrollView2.scrollY)
                } else if (size2 < size1) {
                    scrollView2.scrollTo(scrollView1.scrollX, scrollView1.scrollY)
                } else {
                    scrollView2.scrollTo(scrollView1.scrollX, scrollView1.scrollY)
                }
                // Clears the echoes and caches of the alignment, so it does not start a
                // propagation.
                pendingScrollOffsets.remove(tag1)
                pendingScrollOffsets.remove(tag2)
                lastSyncedPositions.remove(tag1)
                lastSyncedPositions.remove(tag2)
            }

            // Resolved before the posted alignment runs.
            promise?.resolve("")
        } catch (throwable: RuntimeException) {
            SentryLogcatAdapter.e(TAG, "Catch RuntimeException in linkScrollView: ", throwable)
            promise?.reject(throwable)
        }
    }

    /**
     * Removes the link from both sides and deletes sets that become empty.
     */
    fun doUnlinkScrollView(reactTag1: Double, reactTag2: Double, promise: Promise?) {
        val tag1 = reactTag1.toInt()
        val tag2 = reactTag2.toInt()
        linkedScrollTags[tag1]?.remove(tag2)
        if (linkedScrollTags[tag1]?.isEmpty() == true) {
            linkedScrollTags.remove(tag1)
        }
        linkedScrollTags[tag2]?.remove(tag1)
        if (linkedScrollTags[tag2]?.isEmpty() == true) {
            linkedScrollTags.remove(tag2)
        }

        val pairKey = if (tag1 < tag2) "$tag1-$tag2" else "$tag2-$tag1"
        linkRetryCount.remove(pairKey)

        val scrollRegistry = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC)
        // Listeners are detached only from a view whose tag has no links left.
        if (linkedScrollTags[tag1] == null) {
            detachScrollListeners(scrollRegistry?.resolveView(tag1))
        }
        if (linkedScrollTags[tag2] == null) {
            detachScrollListeners(scrollRegistry?.resolveView(tag2))
        }

        clearTagGestureState(tag1)
        clearTagGestureState(tag2)
        flingProtectedTags.remove(tag1)
        flingProtectedTags.remove(tag2)
        pendingScrollOffsets.remove(tag1)
        pendingScrollOffsets.remove(tag2)
        lastSyncedPositions.remove(tag1)
        lastSyncedPositions.remove(tag2)

        promise?.resolve("")
    }

    private fun detachScrollListeners(view: View?) {
        if (view == null) return
        view.setOnTouchListener(null)
        view.setOnScrollChangeListener(null)
        viewTagMap.remove(view)
    }

    /**
     * Deferred to the next frame through the link queue; doLinkScrollView settles the promise
     * later.
     */
    override fun linkScrollView(reactTag1: Double, reactTag2: Double, promise: Promise?) {
        enqueueLinkOp { doLinkScrollView(reactTag1, reactTag2, promise) }
    }

    override fun unlinkScrollView(reactTag1: Double, reactTag2: Double, promise: Promise?) {
        enqueueLinkOp { doUnlinkScrollView(reactTag1, reactTag2, promise) }
    }

    /**
     * Resolves true when A4PrintUtils reports that printing started, and rejects when it reports
     * false or throws synchronously.
     */
    override fun doHTMLPrint(
        url: String?,
        printConfig: ReadableMap?,
        data: ReadableMap?,
        promise: Promise?,
    ) {
        Log.i(TAG, "doHTMLPrint: $url")
        if (url == null || printConfig == null || data == null) {
            promise?.reject("ERR_INVALID_PARAMS", "url, printConfig or data is null")
            return
        }

        try {
            A4PrintUtils.doHTMLPrint(url, printConfig, data, callBack = { started ->
                if (started) {
                    promise?.resolve(true)
                } else {
                    promise?.reject(
                        "ERR_PRINT_FAILED",
                        "print not started: activity not resumed or template load failed"
                    )
                }
            })
        } catch (e: Exception) {
            promise?.reject("ERR_PRINT", e.message)
            e.printStackTrace()
        }
    }

    /**
     * Resolves "portrait" without an activity or for an undefined orientation. In landscape,
     * ROTATION_90 gives "landscapeRight" and any other rotation "landscapeLeft".
     */
    override fun getInterfaceOrientation(promise: Promise?) {
        val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
        if (activity == null) {
            promise?.resolve("portrait")
            return
        }
        val dir = when (activity.resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> "portrait"
            Configuration.ORIENTATION_LANDSCAPE -> {
                @Suppress("DEPRECATION")
                val rotation = activity.windowManager.defaultDisplay.rotation
                if (rotation == Surface.ROTATION_90) "landscapeRight" else "landscapeLeft"
            }
            else -> "portrait"
        }
        promise?.resolve(dir)
    }

    /**
     * Resolves a JSON string with latitude and longitude as strings, or null when no location is
     * delivered.
     */
    override fun getLocation(promise: Promise?) {
        LocationUtil.getLocationPosition { location ->
            if (location != null) {
                val locationBody = hashMapOf(
                    "latitude" to location.latitude.toString(),
                    "longitude" to location.longitude.toString(),
                )
                promise?.resolve(locationBody.toJson())
            } else {
                promise?.resolve(null)
            }
        }
    }

    /**
     * Runs on the UI thread and does nothing while a calendar is already showing. Params with null
     * or empty-string values are dropped and the rest stringified. Example: {a: 1.0, b: ""}
     * becomes {a: "1.0"}. The promise is resolved only from the dialog's selectDate callback.
     */
    override fun selectCalendarData(params: ReadableMap?, promise: Promise?) {
        val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
        if (activity != null) {
            activity.runOnUiThread {
                if (calendarDialog?.isShowing == true) return@runOnUiThread
                calendarDialog = null
                if (params != null) {
                    val data = params.toHashMap()
                    if (data != null) {
                        val formatData = data.filterValues { it != null && it.toString() != "" }
                            .mapValues { value -> value.value.toString() }
                        val curActivity = KtxActivityManger.focusedActivity
                            ?: KtxActivityManger.currentActivity
                        if (curActivity != null) {
                            calendarDialog =
                                CalendarSelectDialog(curActivity, HashMap(formatData)).also { dialog ->
                                    dialog.setOnDismissListener { calendarDialog = null }
                                    dialog.listener = (object :
                                        CalendarSelectDialog.SelectCalendarListener {
                                        override fun selectDate(startTime: String, endTime: String) {
                                            calendarDialog = null
                                            val result = Arguments.createMap().apply {
                                                putString("startDate", startTime)
                                                putString("endDate", endTime)
                                            }
                                            promise?.resolve(result)
                                        }
                                    })
                                    dialog.show()
                                }
                        }
                    }
                }
            }
        }
    }


    /**
     * A missing file counts as success, and directories are deleted with their contents.
     */
    override fun deleteFile(filePath: String, promise: Promise?) {
        try {
            val file = java.io.File(filePath)
            if (file.exists()) {
                if (!file.deleteRecursively()) {
                    promise?.reject("DELETE_FILE_ERROR", "Failed to delete $filePath")
                    return
                }
            }

            if (promise != null) {
                promise.resolve(true)
            }
        } catch (e: Exception) {
            if (promise != null) {
                promise.reject("DELETE_FILE_ERROR", e.message)
            }
        }
    }



    override fun downloadFileWithUrl(fileUrl: String?, params: String?, promise: Promise?) {
        promise?.resolve("")
    }

    /**
     * num is truncated by toInt, so 2.9 becomes 2; the promise is resolved from the multi-image
     * listener.
     */
    override fun chooseImage(type: String?, num: Double, isMuilt: Boolean, promise: Promise?) {
        ChooseImageUtils.chooseImage(type, num.toInt(), isMuilt, resultCallback = { chooseImageResult ->
        }, null, object : ImageMulitListener {
            override fun imageMulitResult(chooseImageResult: String) {
                promise?.resolve(chooseImageResult)
            }
        })
    }


      /**
       * Same guard and parameter filtering as selectCalendarData; resolves with the time passed to
       * the picker's listener.
       */
      override fun selectDate(params: ReadableMap?, promise: Promise?) {
        val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
        if (activity != null) {
            activity.runOnUiThread {
                if (datePickerDialog?.isShowing == true) return@runOnUiThread
                datePickerDialog = null
                if (params != null) {
                    val data = params.toHashMap()
                    if (data != null) {
                        val formatData = data.filterValues { it != null && it.toString() != "" }
                            .mapValues { value -> value.value.toString() }
                        datePickerDialog = DateSelectUtils(HashMap(formatData)).showDatePicker(listener = { callbackTime ->
                            promise?.resolve(callbackTime)
                        })
                    }
                }
            }
        }
    }

    /**
     * Null or empty text resolves at once; otherwise playback is launched on the single-dispatcher
     * scope and the promise resolves without waiting.
     */
    override fun playText(msg: String?, promise: Promise?) {
        Log.i(TAG, "playText: $msg")
        if (TextUtils.isEmpty(msg)) {
            promise?.resolve("")
            return
        }
        DispatcherTaskScope.single().launch {
            MediaPlayUtil.keyboardPlay(msg)
        }
        promise?.resolve("")
    }

    override fun playTextIfy(msg: String?, promise: Promise?) {
        promise?.resolve("")
    }

    /**
     * Finishes the current task's activities, then kills the process.
     */
    override fun exitApp(promise: Promise?) {
        try {
            KtxActivityManger.currentActivity?.finishAffinity()
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(0)
        } finally {
            promise?.resolve("")
        }
    }

    override fun setAllowRotation(allowRotation: Boolean, promise: Promise?) {
        promise?.resolve("")
    }

    /**
     * The name is mapped to a resource id inside the coroutine; nothing plays when it does not
     * map. The promise resolves without waiting.
     */
    override fun playVoiceResMainAndroid(voiceConfigResName: String, promise: Promise?) {
        DispatcherTaskScope.single().launch {
            val resId = ConfigProvider.getResId(voiceConfigResName)
            if (resId != null) {
                MediaPlayUtil.mediaPlay(resId)
            }
        }
        promise?.resolve("")
    }

    override fun playVoiceResMainIOS(voiceName: String?, directory: String?, promise: Promise?) {
        promise?.resolve("")
    }

    /**
     * Posted to the main thread to read the view. Resolves on-screen x and y and the width and
     * height in pixels, or null when the tag does not resolve.
     */
    override fun getViewWindowPosition(reactTag: Double, promise: Promise?) {
        val tag = reactTag.toInt()
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try {
                val registry = UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC)
                val view = registry?.resolveView(tag)
                if (view == null) {
                    promise?.resolve(null)
                    return@post
                }
                val loc = IntArray(2)
                view.getLocationOnScreen(loc)
                val map = Arguments.createMap()
                map.putDouble("x", loc[0].toDouble())
                map.putDouble("y", loc[1].toDouble())
                map.putDouble("width", view.width.toDouble())
                map.putDouble("height", view.height.toDouble())
                promise?.resolve(map)
            } catch (throwable: RuntimeException) {
                SentryLogcatAdapter.e(TAG, "Catch RuntimeException in getViewWindowPosition: ", throwable)
                promise?.reject(throwable)
            }
        }
    }

    /**
     * Sets the flag that lockToPortrait reads to tell a JS landscape lock from free rotation.
     */
    override fun lockToLandscape(promise: Promise?) {
        val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
        if (activity == null) {
            promise?.reject("NO_ACTIVITY", "No current activity available")
            return
        }
        activity.runOnUiThread {
            OrientationLockState.jsLandscapeLock = true
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            promise?.resolve("")
        }
    }

    override fun lockToPortrait(promise: Promise?) {
        val curActivity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
        if (curActivity == null) {
            promise?.reject("NO_ACTIVITY", "No current activity available")
            return
        }
        curActivity.runOnUiThread {
            val wasJsLandscape = OrientationLockState.jsLandscapeLock
            OrientationLockState.jsLandscapeLock = false
            val smallestWidthDp = curActivity.resources.configuration.smallestScreenWidthDp
            // Screens at least 600 dp wide in their smallest width may rotate freely, unless
            // landscape was set by lockToLandscape. In that case portrait is forced. Example: a
            // 600 dp tablet after lockToLandscape gives SCREEN_ORIENTATION_PORTRAIT.
            curActivity.requestedOrientation = if (!wasJsLandscape && smallestWidthDp >= 600) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
            promise?.resolve("")
        }
    }

    override fun copyTextToClipboard(text: String?, promise: Promise?) {
        promise?.resolve("")
    }

    override fun threadSdkGrantResult(promise: Promise?) {
        promise?.resolve("")
    }

    /**
     * resizeKb is truncated to an int. Resolves the saved file's path and byte size, and rejects
     * and logs any exception.
     */
    override fun imageResizeGetBytes(imagePath: String, resizeKb: Double, promise: Promise?) {
        DispatcherTaskScope.single().launch {
            try {
                val resultBytes = BitmapUtil.compressImageFile(imagePath, resizeKb.toInt())
                val file = BitmapUtil.saveBitmapBytesToFile(reactContext, "ImageResize", resultBytes)
                promise?.resolve(WritableNativeMap().apply {
                    putString("path", file.absolutePath)
                    putLong("size", file.length())
                })
            } catch (e: Exception) {
                promise?.reject("IMAGE_RESIZE_ERROR", e.message)
                SentryLogcatAdapter.e(TAG, "Catch Exception in imageResizeGetBytes for imagePath: $imagePath", e)
            }
        }
    }

    /**
     * Same as imageResizeGetBytes, with the target width and height also truncated to ints.
     */
    override fun imageResizeGetBytesWithSize(
        imagePath: String,
        resizeKb: Double,
        targetWidth: Double,
        targetHeight: Double,
        promise: Promise?,
    ) {
        DispatcherTaskScope.single().launch {
            try {
                val resultBytes = BitmapUtil.compressImageFile(
                    imagePath,
                    resizeKb.toInt(),
                    targetWidth.toInt(),
                    targetHeight.toInt()
                )
                val file = BitmapUtil.saveBitmapBytesToFile(reactContext, "ImageResize", resultBytes)
                promise?.resolve(WritableNativeMap().apply {
                    putString("path", file.absolutePath)
                    putLong("size", file.length())
                })
            } catch (e: Exception) {
                promise?.reject("IMAGE_RESIZE_ERROR", e.message)
                SentryLogcatAdapter.e(TAG, "Catch Exception in imageResizeGetBytesWithSize for imagePath: $imagePath", e)
            }
        }
    }

    /**
     * API 33 and above requests the media read permissions, older levels the storage permissions.
     * The promise resolves the saved path, or rejects when the path is null or empty.
     */
    override fun saveImage(base64: String?, promise: Promise?) {
        val permissionsArray = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                android.Manifest.permission.READ_MEDIA_AUDIO,
                android.Manifest.permission.READ_MEDIA_IMAGES,
                android.Manifest.permission.READ_MEDIA_VIDEO
            )
        } else {
            arrayOf(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE
            )
        }
        PermissionAction.run(1000, permissionsArray) {
            ImageSaveUtils.instance.savePNGBase64(base64!!) { filePath: String? ->
                if (filePath != null && filePath.isNotEmpty()) {
                    promise?.resolve(filePath)
                }else{
                    promise?.reject("保存失败")
                }
            }
        }
    }


}
