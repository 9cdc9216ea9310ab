package com.quatavio.testing

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.ViewTreeObserver
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The device's back camera as `android.hardware.Camera` (the API zxing-android-embedded's scanner opens): it
 * sees the image of -Dcamera.image, as [OldCamera] makes it. While the preview runs, the preview callback the
 * app set (`setPreviewCallback`, or `setOneShotPreviewCallback` for one frame) gets a frame every
 * [OldCamera.FRAME_MS] of the clock, on the looper of the thread that set it (the camera's event thread):
 * NV21 at the preview size of the camera's parameters, turned as the preview display shows it upright. Use
 * with `@Config(shadows = [ShadowOldCamera::class])`.
 */
@Implements(Camera::class)
class ShadowOldCamera : ShadowCamera() {
  @RealObject lateinit var camera: Camera
  @Volatile private var callback: Camera.PreviewCallback? = null
  @Volatile private var oneShot = false
  @Volatile private var handler: Handler? = null
  private val main = Handler(Looper.getMainLooper())
  @Volatile private var scheduled = false
  /** How the preview display turns the frames (the sensor's own orientation stays in its camera info). */
  @Volatile private var turn = 0

  @Implementation
  override fun setPreviewCallback(cb: Camera.PreviewCallback?) {
    super.setPreviewCallback(cb)
    listen(cb, false)
  }

  @Implementation
  override fun setOneShotPreviewCallback(cb: Camera.PreviewCallback?) {
    super.setOneShotPreviewCallback(cb)
    listen(cb, true)
  }

  @Implementation
  override fun startPreview() {
    super.startPreview()
    schedule()
  }

  @Implementation
  override fun setDisplayOrientation(degrees: Int) {
    turn = degrees
  }

  private fun listen(cb: Camera.PreviewCallback?, once: Boolean) {
    callback = cb
    oneShot = once
    handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())
    schedule()
  }

  @Synchronized
  private fun schedule() {
    val h = handler
    if (scheduled || h == null || callback == null || !isPreviewing || isReleased) return
    scheduled = true
    // timed by the main looper, which runs by the device's clock (a background looper's delays run by the machine's)
    main.postDelayed({ h.post { frame() } }, OldCamera.FRAME_MS)
  }

  /** The next frame goes to the callback (a one-shot callback is then cleared), and the one after is due. */
  private fun frame() {
    synchronized(this) { scheduled = false }
    val cb = callback
    if (cb == null || !isPreviewing || isReleased) return
    val size = camera.parameters.previewSize
    val data = OldCamera.frame(size.width, size.height, turn) ?: return
    if (oneShot) callback = null
    cb.onPreviewFrame(data, camera)
    schedule()
  }
}

/**
 * The system's surface for a TextureView (Robolectric draws no hardware layer, so none is made): once the
 * view is laid out in a shown window, it gets a SurfaceTexture and its listener hears
 * `onSurfaceTextureAvailable` with its size (a later size change and the release when it leaves the window
 * are TextureView's own). The surface shows nothing. Use with `@Config(shadows = [ShadowTextureSurfaces::class])`.
 */
@Implements(TextureView::class)
class ShadowTextureSurfaces : ShadowTextureView() {
  private val layout = ViewTreeObserver.OnGlobalLayoutListener { laidOut() }

  @ForType(TextureView::class)
  interface Real {
    @Direct fun onAttachedToWindow()
  }

  @Implementation
  protected fun onAttachedToWindow() {
    reflector(Real::class.java, realView).onAttachedToWindow()
    realView.viewTreeObserver.removeOnGlobalLayoutListener(layout)
    realView.viewTreeObserver.addOnGlobalLayoutListener(layout)
  }

  private fun laidOut() {
    val view = realView as TextureView
    if (!view.isAttachedToWindow || !view.isShown || view.width <= 0 || view.height <= 0 || view.surfaceTexture != null) return
    val surface = SurfaceTexture(false).apply { setDefaultBufferSize(view.width, view.height) }
    ReflectionHelpers.setField(view, "mSurface", surface)
    view.surfaceTextureListener?.onSurfaceTextureAvailable(surface, view.width, view.height)
  }
}

/**
 * What the old camera API's back camera sees for a run: the image of -Dcamera.image (the one the CameraX
 * stand-in's lens sees), upright in the middle of the scene on white. Without a readable image the device
 * has no such camera (zxing-android-embedded's scanner then fails to open one).
 */
object OldCamera {
  /** The time between two preview frames (15 a second). */
  const val FRAME_MS = 66L

  private var image: Bitmap? = null
  private val frames = HashMap<Triple<Int, Int, Int>, ByteArray>()

  /** Puts the back camera (sensor turned 90°, as on phones) on the device when [path] is a readable image. */
  fun forRun(path: String?) {
    ShadowCamera.clearCameraInfo()
    synchronized(frames) { frames.clear() }
    image = path?.takeIf { File(it).isFile }?.let { BitmapFactory.decodeFile(it) }
    if (image == null) return
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; orientation = 90 })
  }

  /**
   * A [width] x [height] NV21 frame of the scene that the preview display shows upright once it turns the
   * frame clockwise by [turn] degrees; null without an image.
   */
  fun frame(width: Int, height: Int, turn: Int): ByteArray? = synchronized(frames) {
    val bitmap = image ?: return null
    frames.getOrPut(Triple(width, height, turn)) { nv21(bitmap, width, height, ((turn % 360) + 360) % 360) }
  }

  private fun nv21(bitmap: Bitmap, w: Int, h: Int, turn: Int): ByteArray {
    val sideways = turn == 90 || turn == 270
    // the upright scene: the image fitted in the middle, white around it
    val (uw, uh) = if (sideways) h to w else w to h
    val scale = minOf(uw.toFloat() / bitmap.width, uh.toFloat() / bitmap.height)
    val left = (uw - bitmap.width * scale) / 2
    val top = (uh - bitmap.height * scale) / 2
    val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    fun scene(u: Int, v: Int): Int {
      val x = ((u - left) / scale).toInt()
      val y = ((v - top) / scale).toInt()
      return if (u < left || v < top || x >= bitmap.width || y >= bitmap.height) -1 else pixels[y * bitmap.width + x]
    }
    // frame pixel (x, y) turned clockwise by turn lands at the scene's (u, v)
    fun at(x: Int, y: Int): Int = when (turn) {
      90 -> scene(h - 1 - y, x)
      180 -> scene(w - 1 - x, h - 1 - y)
      270 -> scene(y, w - 1 - x)
      else -> scene(x, y)
    }
    val out = ByteArray(w * h * 3 / 2)
    for (y in 0 until h) for (x in 0 until w) {
      val c = at(x, y)
      val r = c shr 16 and 0xFF
      val g = c shr 8 and 0xFF
      val b = c and 0xFF
      out[y * w + x] = clamp(0.299f * r + 0.587f * g + 0.114f * b)
      if (x % 2 == 0 && y % 2 == 0) {
        val i = w * h + (y / 2) * w + x
        out[i] = clamp(0.5f * r - 0.419f * g - 0.081f * b + 128)
        out[i + 1] = clamp(-0.169f * r - 0.331f * g + 0.5f * b + 128)
      }
    }
    return out
  }

  private fun clamp(value: Float): Byte = Math.round(value).coerceIn(0, 255).toByte()
}
