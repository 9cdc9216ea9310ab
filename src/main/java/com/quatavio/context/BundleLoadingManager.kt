/*
 * Shows and hides a full-window overlay on the decor view of the focused activity, or else the
 * current one, while a bundle loads. If prepareSnapshot has already captured the window with
 * PixelCopy, the overlay shows that still image; otherwise it shows a looping APNG on white. All
 * view work runs on the main looper through _handler. Each show arms a 30-second timeout that
 * calls hide, and hide schedules the real removal 16 ms later. A generation counter bumped by hide
 * discards captures that finish after it, and the captured bitmap is recycled on a delay once
 * removal has started.
 */
package com.quatavio.context

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import com.facebook.react.bridge.UiThreadUtil
import com.github.penfeizhou.animation.apng.APNGDrawable
import com.quatavio.R
import com.quatavio.base.lifecycle.KtxActivityManger
import io.sentry.android.core.SentryLogcatAdapter

class BundleLoadingManager : LoadingManager {
  private val TAG = BundleLoadingManager::class.simpleName
  private val DELAY_MILLIS = 16L
  /**
   * Upper bound on how long an overlay stays up; showBundleLoadingNow re-arms it on every show.
   */
  private val LOADING_TIMEOUT_MS = 30000L
  private val _handler = Handler(Looper.getMainLooper())
  private var _loadingDrawable: APNGDrawable? = null
  /**
   * Outer FrameLayout on the decor view, null when no overlay is up; doStopBundleLoading clears it
   * together with the drawable.
   */
  private var _loadingFrameLayout: View? = null
  private var _timeoutRunnable: Runnable? = null
  // Posted by hide; a later hide or show removes it while it is still pending.
  private val _stopRunnable = Runnable {
    try {
      doStopBundleLoading(true, releaseSnapshot = true)
    } catch (e: Exception) {
      SentryLogcatAdapter.e(TAG, "Catch Exception in stopBundleLoading", e)
    }
  }

  /**
   * Set on the main thread by the PixelCopy callback, and only after a successful copy for the
   * current generation.
   */
  @Volatile
  private var _snapshotBitmap: Bitmap? = null
  /**
   * Holds the bitmap that hide moved out, until the delayed recycle after the stop, instead of
   * recycling it while the overlay may still display it.
   */
  private var _pendingRecycleBitmap: Bitmap? = null
  @Volatile
  private var _snapshotReady = false
  /**
   * Blocks a second capture while one is in flight; cleared in the callback, on the exception path
   * and by hide.
   */
  @Volatile
  private var _snapshotPreparing = false
  /**
   * Bumped by every hide; a capture compares the value it started with and drops itself if the two
   * differ.
   */
  private var _snapshotGen = 0

  override fun isSnapshotReady(): Boolean = _snapshotReady

  override fun prepareSnapshot() {
    // Cheap check on the calling thread, repeated on the main thread below because the state can
    // change before the post runs.
    if (_snapshotReady || _snapshotPreparing) return
    _handler.post {
      if (_snapshotReady || _snapshotPreparing) return@post
      // The window overload of PixelCopy needs API 26, so older devices get the APNG overlay.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        SentryLogcatAdapter.w(TAG, "prepareSnapshot: skipped, API ${Build.VERSION.SDK_INT} < 26, fallback APNG")
        return@post
      }
      val activity = KtxActivityManger.getFocusedActivity() ?: KtxActivityManger.getCurrentActivity() ?: run {
        SentryLogcatAdapter.w(TAG, "prepareSnapshot: no activity, fallback APNG")
        return@post
      }
      val window = activity.window
      val rootView = window.decorView
      // A decor view that has not been laid out has zero size, and createBitmap would throw for
      // it.
      if (rootView.width <= 0 || rootView.height <= 0) {
        SentryLogcatAdapter.w(TAG, "prepareSnapshot: invalid size ${rootView.width}x${rootView.height}, fallback APNG")
        return@post
      }
      _snapshotPreparing = true
      val generation = _snapshotGen
      // Full-window ARGB_8888 copy at 4 bytes per pixel, so a 1080x2400 window holds about 10 MB
      // until it is recycled.
      val bitmap = Bitmap.createBitmap(rootView.width, rootView.height, Bitmap.Config.ARGB_8888)
      SentryLogcatAdapter.w(TAG, "prepareSnapshot: request PixelCopy, size=${rootView.width}x${rootView.height}")
      try {
        // The callback is delivered through _handler, so it runs on the main thread alongside the
        // other state changes.
        PixelCopy.request(window, bitmap, { result ->
          _snapshotPreparing = false
          // A hide ran after this request started, for example a capture begun at generation 3
          // while _snapshotGen is now 4, so the result is dropped.
          if (generation != _snapshotGen) {
            bitmap.recycle()
            SentryLogcatAdapter.w(TAG, "prepareSnapshot: stale, dropped")
            return@request
          }
          if (result == PixelCopy.SUCCESS) {
            _snapshotBitmap = bitmap
            _snapshotReady = true
            SentryLogcatAdapter.w(TAG, "prepareSnapshot: success, size=${bitmap.width}x${bitmap.height}")
          } else {
            bitmap.recycle()
            SentryLogcatAdapter.w(TAG, "prepareSnapshot: failed, result=$result, fallback APNG")
          }
        }, _handler)
      } catch (e: IllegalArgumentException) {
        // PixelCopy throws IllegalArgumentException when the window has no surface to copy; clear
        // the in-flight flag and free the unused bitmap.
        _snapshotPreparing = false
        bitmap.recycle()
        SentryLogcatAdapter.w(TAG, "prepareSnapshot: no backing surface, fallback APNG")
      }
    }
  }

  /**
   * UI线程执行代码块（非阻塞）
   */
  override fun showBundleLoading() {
    // Cancelled here, in call order: a hide issued just before this show cannot remove the new
    // overlay, and a hide issued after it still runs.
    _handler.removeCallbacks(_stopRunnable)
    // On the UI thread the overlay is in place before this call returns.
    if (UiThreadUtil.isOnUiThread()) {
      showBundleLoadingNow()
    } else {
      _handler.post { showBundleLoadingNow() }
    }
  }

  /**
   * UI线程移除加载遮罩（非阻塞）
   */
  override fun hideBundleLoading() {
    // Invalidates any PixelCopy still running and marks the snapshot unusable for the next show.
    _snapshotGen++
    _snapshotReady = false
    _snapshotPreparing = false
    // The overlay may still be showing this bitmap, so it is parked here and not recycled yet.
    if (_snapshotBitmap != null) {
      _pendingRecycleBitmap = _snapshotBitmap
      _snapshotBitmap = null
    }

    // The timeout is not needed once a hide is requested; when the timeout itself fires, it calls
    // this method, which clears its entry.
    _timeoutRunnable?.let { _handler.removeCallbacks(it) }
    _timeoutRunnable = null

    // Removing before posting collapses repeated hides into one stop, 16 ms after the last call.
    _handler.removeCallbacks(_stopRunnable)
    _handler.postDelayed(_stopRunnable, DELAY_MILLIS)
  }

  private fun showBundleLoadingNow() {
    try {
      // If this throws, the timeout is not re-armed and the exception is only logged.
      doShowBundleLoading()
      // 更新超时 Runnable：先移除旧的，再设置新的
      _timeoutRunnable?.let { _handler.removeCallbacks(it) }
      // Each show replaces the previous timeout, so the 30 s count restarts from the latest show.
      _timeoutRunnable = Runnable {
        SentryLogcatAdapter.w(TAG, "Bundle loading timeout after ${LOADING_TIMEOUT_MS}ms, force hiding overlay")
        hideBundleLoading()
      }
      _handler.postDelayed(_timeoutRunnable!!, LOADING_TIMEOUT_MS)
    } catch (e: Exception) {
      SentryLogcatAdapter.e(TAG, "Catch Exception in doShowBundleLoading", e)
    }
  }

  private fun doShowBundleLoading() {
    // Removes any existing overlay at once, with no delay and no snapshot release, so consecutive
    // shows never stack two overlays and the snapshot stays usable.
    doStopBundleLoading(false)

    // With no activity, nothing is added and the fields stay null, so a later hide has nothing to
    // remove.
    val rootView = getRootView() ?: return
    val activity = KtxActivityManger.getFocusedActivity() ?: KtxActivityManger.getCurrentActivity() ?: return

    val snapshot = _snapshotBitmap
    // Non-null only after a successful capture for the current generation; otherwise the animated
    // fallback is used.
    if (snapshot != null) {
      startSnapshotLoading(activity, rootView, snapshot)
    } else {
      startLoading(activity, rootView)
    }
  }

  /**
   * delayRemove picks the retrying deferred removal used by hide over direct removal;
   * releaseSnapshot schedules the parked bitmap to be recycled 64 ms later.
   */
  private fun doStopBundleLoading(delayRemove: Boolean, releaseSnapshot: Boolean = false) {
    _loadingDrawable?.stop()
    _loadingFrameLayout?.let { v ->
      if (delayRemove) {
        // The field is cleared just below, so these retries hold the only reference to the view.
        doRemoveView(v, 10)
      } else {
        (v.parent as? ViewGroup)?.removeView(v)
      }
    }
    _loadingDrawable = null
    _loadingFrameLayout = null
    if (releaseSnapshot) {
      _handler.postDelayed({
        _pendingRecycleBitmap?.recycle()
        _pendingRecycleBitmap = null
      }, 64L)
    }
  }

  /**
   * Removes the view after 32 ms and again on the following post. If it still has a parent, it
   * tries again 32 ms later, for up to retries more rounds, so 10 allows 11 rounds.
   */
  private fun doRemoveView(v: View, retries: Int) {
    v.postDelayed({
      (v.parent as? ViewGroup)?.removeView(v)
      v.post {
        (v.parent as? ViewGroup)?.removeView(v)
        if (v.parent != null && retries > 0) {
          v.postDelayed({ doRemoveView(v, retries - 1) }, 32L)
        }
      }
    }, 32L)
  }

  private fun getRootView(): ViewGroup? {
    val activity = KtxActivityManger.getFocusedActivity() ?: KtxActivityManger.getCurrentActivity() ?: return null
    return activity.window.decorView as ViewGroup
  }

  private fun startLoading(activity: Activity, rootView: ViewGroup) {
    val lDrawable = APNGDrawable.fromResource(activity, R.raw.bundle_loading)
    lDrawable.start()
    _loadingDrawable = lDrawable

    val frameLayout = FrameLayout(activity)
    frameLayout.layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    frameLayout.setBackgroundColor(Color.WHITE)

    val gifView = ImageView(activity)
    val density = gifView.resources.displayMetrics.density
    // 200 dp in pixels: at density 3.0 the square is 600 px.
    val gifSize = (200 * density).toInt()
    val layoutParams = FrameLayout.LayoutParams(gifSize, gifSize)
    layoutParams.gravity = Gravity.CENTER_HORIZONTAL
    // Centers the animation at a quarter of the screen height: for a 2400 px screen and a 600 px
    // square, 2400/4 - 300 = 300 px.
    layoutParams.topMargin = gifView.resources.displayMetrics.heightPixels / 4 - gifSize / 2
    gifView.layoutParams = layoutParams
    gifView.setImageDrawable(lDrawable)
    gifView.scaleType = ImageView.ScaleType.FIT_CENTER
    frameLayout.addView(gifView)

    // Added last to the decor view, so it draws above the activity's content.
    rootView.addView(frameLayout)
    _loadingFrameLayout = frameLayout
  }

  private fun startSnapshotLoading(activity: Activity, rootView: ViewGroup, snapshot: Bitmap) {
    val frameLayout = FrameLayout(activity)
    frameLayout.layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    frameLayout.setBackgroundColor(Color.WHITE)

    val imageView = ImageView(activity)
    imageView.layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT
    )
    imageView.setImageBitmap(snapshot)
    // The capture was taken at the decor view's size, so FIT_XY maps it one to one unless the
    // window has changed size since.
    imageView.scaleType = ImageView.ScaleType.FIT_XY
    frameLayout.addView(imageView)

    rootView.addView(frameLayout)
    // No drawable is set in this mode, so a stop only has the view to remove.
    _loadingFrameLayout = frameLayout
    SentryLogcatAdapter.w(TAG, "startSnapshotLoading: shown, size=${snapshot.width}x${snapshot.height}")
  }
}
