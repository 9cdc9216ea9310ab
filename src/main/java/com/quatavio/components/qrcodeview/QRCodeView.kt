/*
 * Shows a live camera preview and decodes codes from it for React Native, using CameraX for frames
 * and ZXing for decoding. onViewBeginScan finds an activity to act as the LifecycleOwner and waits
 * for the ProcessCameraProvider. It then binds an ImageAnalysis use case whose analyzer draws each
 * NV21 frame into an ImageView and posts any decode result to the main thread. A decode beeps,
 * vibrates, ends the scan and sends "onScanFinishBlock" to JS, while camera errors and a one-time
 * early check send "onCameraRetry". The volatile isScanning flag gates preview updates, decode
 * handling and teardown, and dropped blocks starting work or finishing it in async callbacks.
 */
package com.quatavio.components.qrcodeview

import android.content.Context
import android.content.res.AssetFileDescriptor
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver

import com.facebook.react.bridge.ReactContext
import com.google.zxing.Result
import com.quatavio.R
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.components.qrcodeview.zxing.camera.CameraXDecodeAnalyzer
import com.quatavio.components.qrcodeview.zxing.utils.ZXingUtils
import com.quatavio.components.qrcodeview.zxing.view.ViewfinderView
import com.quatavio.context.DispatcherTaskScope
import com.quatavio.utils.ReactEventUtil

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.launch

import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class QRCodeView : FrameLayout {

  private lateinit var reactContext: ReactContext
  private lateinit var viewfinderView: ViewfinderView

  private var cameraProvider: ProcessCameraProvider? = null
  private var camera: Camera? = null
  private var analysisExecutor: ExecutorService? = null
  /**
   * Becomes true only after the camera binds without throwing, and becomes false on end of scan,
   * on a camera error while scanning, or from the one-time retry check.
   */
  @Volatile
  private var isScanning = false
  private val mainHandler = Handler(Looper.getMainLooper())
  private var previewImageView: ImageView? = null
  /**
   * Holds the bitmap currently shown, so it can be recycled once the next frame replaces it.
   */
  private var lastBitmap: Bitmap? = null

  @Volatile
  internal var dropped: Boolean = false

  // Observer and the lifecycle it was added to, kept so it can be removed later
  private var lifecycleObserver: LifecycleObserver? = null
  private var observerLifecycle: Lifecycle? = null
  /**
   * Returns without doing anything if no provider has been obtained yet. unbindAll runs first so a
   * rebind replaces earlier use cases instead of adding to them.
   */
  private fun bindCameraUseCases(lifecycleOwner: LifecycleOwner) {
    val provider = cameraProvider ?: return
    provider.unbindAll()

    // Preview: frames from the analyzer are rendered as Bitmaps into an ImageView,
    // so the preview is part of the normal View hierarchy.
    val analyzer = CameraXDecodeAnalyzer { result, width, height, rotation, nv21 ->
      // Always update preview (even when not decoded)
      if (nv21 != null) {
        // Runs on the analysis thread, so the slow pixel conversion stays off the main thread.
        drawPreviewFrame(nv21, width, height, rotation)
      }
      // Decode result (independent of preview)
      result?.let {
        // Posting keeps the isScanning check and the teardown in handleDecode on the main thread.
        mainHandler.post { handleDecode(it) }
      }
    }

    // The previous executor is shut down before it is replaced, so repeated binds do not leave old
    // analysis threads running.
    analysisExecutor?.shutdown()
    analysisExecutor = Executors.newSingleThreadExecutor()
    // Request a 720x1280 portrait analysis resolution.
    val analysis = ImageAnalysis.Builder()
      .setBackpressureStrategy(0)
      .setTargetResolution(Size(720, 1280))
      .build()
      .also { it.setAnalyzer(analysisExecutor!!, analyzer) }

    // Start animation
    initAnimation()
    startAnimation()

    val myCamera = provider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
    camera = myCamera

    // On a camera error, log it; if scanning, stop and ask JS to retry
    myCamera?.cameraInfo?.cameraState?.observe(lifecycleOwner) { state ->
      if (state.error != null) {
        val e = state.error
        SentryLogcatAdapter.e(TAG, "Camera error: type=${e?.javaClass?.name}, err=$e, cause=${e?.cause}")
      }
      if (state.error != null && isScanning) {
          isScanning = false
          stopAnimation()
          provider.unbindAll()
          camera = null
         ReactEventUtil.sendEvent(reactContext, "onCameraRetry", "")
      }
    }

    // Init beep sound for scan
    initBeepSound()
  }

  /**
   * A frame that fails to convert, or converts to null, is skipped without any error.
   */
  private fun drawPreviewFrame(nv21: ByteArray, width: Int, height: Int, rotation: Int) {
    val bitmap = try {
      nv21ToBitmap(nv21, width, height)
    } catch (_: Exception) {
      return
    }
    if (bitmap == null) return
    val finalBitmap = if (rotation != 0) {
      val matrix = android.graphics.Matrix().apply { postRotate(rotation.toFloat()) }
      // createBitmap can return the same instance for an identity transform, so the source is
      // recycled only when a new copy was made. For example, a 1280x720 frame with rotation 90
      // becomes a new 720x1280 bitmap.
      Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true).also {
        if (it != bitmap) bitmap.recycle()
      }
    } else {
      bitmap
    }
    // The swap happens on the main thread. Frames that arrive after isScanning turns false are not
    // shown.
    mainHandler.post {
      if (isScanning) {
        val old = lastBitmap
        lastBitmap = finalBitmap
        // The old bitmap is recycled only after the ImageView has been pointed at the new one.
        old?.recycle()
        previewImageView?.setImageBitmap(finalBitmap)
      }
    }
  }

  companion object {
    val TAG = QRCodeView::class.simpleName
    val BEEP_VOLUME = 0.10f
    val VIBRATE_DURATION = 200L
    /**
     * Lives in the companion object, so it is shared by every instance for the life of the
     * process.
     */
    @Volatile private var hasRetried = false
  }

  /**
   * NV21 layout: width*height luma bytes, followed by interleaved V,U byte pairs, with one pair
   * for each 2x2 block of pixels. The array must hold at least width*height*3/2 bytes, or indexing
   * throws and drawPreviewFrame drops the frame.
   */
  private fun nv21ToBitmap(nv21: ByteArray, width: Int, height: Int): Bitmap? {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val frameSize = width * height
    val pixels = IntArray(frameSize)

    for (y in 0 until height) {
      for (x in 0 until width) {
        val yIdx = y * width + x
        // Example with width 4 (frameSize 16) at pixel x=3, y=1: yIdx = 4+3 = 7, and uvIdx = 16 +
        // 0*4 + 1*2 = 18, so V is byte 18 and U is byte 19.
        val uvIdx = frameSize + (y / 2) * width + (x / 2) * 2
        val yv = nv21[yIdx].toInt() and 0xFF
        val v = (nv21[uvIdx].toInt() and 0xFF) - 128
        val u = (nv21[uvIdx + 1].toInt() and 0xFF) - 128
        // YUV-to-RGB coefficients, with each channel clamped to 0..255. For example, yv=128 and
        // v=127 gives r = 128 + 178 = 306, which clamps to 255.
        val r = (yv + 1.402f * v).toInt().coerceIn(0, 255)
        val g = (yv - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255)
        val b = (yv + 1.772f * u).toInt().coerceIn(0, 255)
        // Packs the pixel as ARGB with full alpha.
        pixels[yIdx] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
      }
    }
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
    return bitmap
  }


  // --- View initialization and animation ---

  private var translateAnimation: TranslateAnimation? = null
  private var scanLine: ImageView? = null

  internal var scanPaused: Boolean = true
  internal var scanningLibraryResult: Boolean = false

  constructor(context: Context) : super(context) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    init(context)
  }

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    init(context)
  }

  /**
   * Throws ClassCastException if the context is not a ReactContext. The layout is inflated without
   * a parent and then added as this view's only child.
   */
  private fun init(context: Context) {
    reactContext = context as ReactContext

    val inflater = LayoutInflater.from(context)
    addView(inflater.inflate(R.layout.widget_scanner, null))
    previewImageView = (findViewById<View>(R.id.mo_scanner_preview_view) as ImageView).also {
      it.scaleType = ImageView.ScaleType.CENTER_CROP
    }
    viewfinderView = findViewById<View>(R.id.mo_scanner_viewfinder_view) as ViewfinderView
    scanLine = findViewById<View>(R.id.capture_scan_line) as ImageView
  }

  private fun initAnimation() {
    // Moves the scan line down from its start by 90% of the parent's height over 2.5 s, then
    // reverses, repeating with no end.
    translateAnimation = TranslateAnimation(
      Animation.RELATIVE_TO_PARENT, 0f,
      Animation.RELATIVE_TO_PARENT, 0f,
      Animation.RELATIVE_TO_PARENT, 0f,
      Animation.RELATIVE_TO_PARENT, 0.9f
    )
    translateAnimation?.apply {
      duration = 2500
      repeatCount = Animation.INFINITE
      repeatMode = Animation.REVERSE
    }
  }

  private var mediaPlayer: MediaPlayer? = null
  private var playBeep = false
  private var vibrate = false



  private fun initBeepSound() {
    val audioService = reactContext.getSystemService(Context.AUDIO_SERVICE) as android.media.AudioManager
    // The beep is enabled only when the ringer mode is normal. Vibration is always enabled.
    playBeep = (audioService.ringerMode == android.media.AudioManager.RINGER_MODE_NORMAL)
    vibrate = true

    if (playBeep && mediaPlayer == null) {
      mediaPlayer = MediaPlayer()
      mediaPlayer?.setAudioAttributes(
        AudioAttributes.Builder()
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .setUsage(AudioAttributes.USAGE_NOTIFICATION)
          .build()
      )
      // Rewinds after each play so the next start() plays the beep from the beginning.
      mediaPlayer?.setOnCompletionListener { it.seekTo(0) }

      val file: AssetFileDescriptor = resources.openRawResourceFd(R.raw.mo_scanner_beep)
      try {
        mediaPlayer?.setDataSource(file.fileDescriptor, file.startOffset, file.length)
        file.close()
        mediaPlayer?.setVolume(BEEP_VOLUME, BEEP_VOLUME)
        mediaPlayer?.prepare()
      } catch (e: IOException) {
        // If the resource cannot be loaded, the player is dropped and no beep plays.
        mediaPlayer = null
      }
    }
  }

  // --- Scanning lifecycle ---

  fun onViewBeginScan() {
    // Ignores the call once the view has been dropped or while a scan is already running.
    if (dropped || isScanning) return

    // CameraX binds its use cases to a LifecycleOwner; the activity is used for that.
    val activity = KtxActivityManger.getFocusedActivity() ?: KtxActivityManger.currentActivity ?: run {
      SentryLogcatAdapter.e(TAG, "onViewBeginScan: currentActivity is null")
      return
    }
    if (activity !is LifecycleOwner) {
      SentryLogcatAdapter.e(TAG, "onViewBeginScan: activity is not LifecycleOwner: ${activity.javaClass.name}")
      return
    }

    // Once per process: after 500ms, if scanning has started, stop the camera and ask JS to retry
    if (!hasRetried) {
      hasRetried = true
      val retryExecutor = Executors.newSingleThreadExecutor()
      retryExecutor.execute {
        try { Thread.sleep(500) } catch (_: InterruptedException) {}
        mainHandler.post {
          if (!dropped && isScanning) {
            isScanning = false
            cameraProvider?.unbindAll()
            camera = null
            ReactEventUtil.sendEvent(reactContext, "onCameraRetry", "")
          }
          retryExecutor.shutdown()
        }
      }
    }

    val cameraProviderFuture = ProcessCameraProvider.getInstance(reactContext)
    // The listener runs on the main executor, so binding and the field writes happen on the main
    // thread.
    cameraProviderFuture.addListener({
      if (dropped) return@addListener
      try {
            cameraProvider = cameraProviderFuture.get()
            bindCameraUseCases(activity)
            // Set only after bindCameraUseCases returns. An exception leaves it false.
            isScanning = true
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Failed to start camera", e)
            isScanning = false
        }
    }, ContextCompat.getMainExecutor(reactContext))
  }

  fun onViewEndScan() {
    if (!isScanning) return
    isScanning = false
    stopAnimation()
    try {
      cameraProvider?.unbindAll()
    } catch (_: Exception) {
    }
    camera = null
    analysisExecutor?.shutdown()
    analysisExecutor = null
    val player = mediaPlayer
    if (player != null) {
        // Released on a background dispatcher rather than on the calling thread, after a beep in progress ends.
        mediaPlayer = null
        // When a beep is still playing, release waits for it to finish, replacing the rewind
        // listener so the sound is not cut off.
        if (player.isPlaying) {
            player.setOnCompletionListener { releasePlayerInBackground(it) }
        } else {
            releasePlayerInBackground(player)
        }
    }
  }

  private fun releasePlayerInBackground(player: MediaPlayer) {
    // The player is released on the single background dispatcher rather than on the calling
    // thread.
    DispatcherTaskScope.single().launch {
      try {
        player.release()
      } catch (_: Exception) {
      }
    }
  }

  fun setTorchMode(enabled: Boolean) {
    // Has no effect while no camera is bound.
    camera?.cameraControl?.enableTorch(enabled)
  }

  private fun handleDecode(result: Result) {
    // Guard against pending posts after camera has stopped
    if (!isScanning) return
    // Must run before onViewEndScan, which clears mediaPlayer. The beep then counts as playing, so
    // its release waits until the beep completes.
    playBeepSoundAndVibrate()
    onViewEndScan()
    val json = ZXingUtils.recode(result.toString())
    ReactEventUtil.sendEvent(reactContext, "onScanFinishBlock", json)
  }

  fun playBeepSoundAndVibrate() {
    // mediaPlayer is null when the ringer was not normal, when loading the sound failed, or after
    // a scan has ended.
    if (playBeep && mediaPlayer != null) {
      mediaPlayer?.start()
    }
    if (vibrate) {
      val vibrator = reactContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
      // API 26 and later use VibrationEffect. Older versions use the deprecated duration call.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(VIBRATE_DURATION, VibrationEffect.DEFAULT_AMPLITUDE))
      } else {
        @Suppress("DEPRECATION")
        vibrator.vibrate(VIBRATE_DURATION)
      }
    }
  }

  private fun startAnimation() {
    scanLine?.apply { startAnimation(translateAnimation) }
  }

  private fun stopAnimation() {
    // Cancels only if an animation is attached to the scan line.
    scanLine?.apply { if (animation != null) animation.cancel() }
  }

  /**
   * Remembers the lifecycle observer and the lifecycle it was added to.
   */
  internal fun attachLifecycleObserver(observer: LifecycleObserver, lifecycle: Lifecycle) {
    this.lifecycleObserver = observer
    this.observerLifecycle = lifecycle
  }

  /**
   * Removes the remembered observer from its lifecycle and forgets both.
   */
  internal fun removeLifecycleObserver() {
    // Does nothing when no observer was attached.
    val observer = lifecycleObserver ?: return
    observerLifecycle?.removeObserver(observer)
    lifecycleObserver = null
    observerLifecycle = null
  }
}
