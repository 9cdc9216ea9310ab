/*
 * Renders a React view, looked up by tag, or the current activity's window into a bitmap, then
 * hands the image back to JS. captureRef and captureScreen only find the view, and they do it on
 * the UI thread. capture then checks the format and the size, draws at the view's own size, and
 * can rescale. It compresses the result and resolves either a file uri or base64 text. Temp files
 * go to the cache directory under a fixed prefix, and releaseCapture deletes only files matching
 * both.
 */
package com.quatavio.modules.viewshot

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.view.View
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.common.UIManagerType
import com.quatavio.NativeViewShotModuleSpec
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * 视图截图：把 JS 创建的视图（按 tag）或当前页面绘制成 png / jpg / webp，
 * 按 options.result 返回临时文件 uri（tmpfile）、base64 或 data-uri。
 */
class NativeViewShotModule(val reactContext: ReactApplicationContext) :
  NativeViewShotModuleSpec(reactContext) {

  /**
   * Only a missing tag is rejected on the calling thread; looking up and drawing the view are left
   * to the UI thread.
   */
  override fun captureRef(tag: Double?, options: ReadableMap?, promise: Promise?) {
    if (tag == null) {
      promise?.reject(ERROR_UNABLE_TO_SNAPSHOT, "No view tag given")
      return
    }
    UiThreadUtil.runOnUiThread {
      val view = try {
        // The view is resolved through the Fabric UI manager, and any exception from that lookup
        // is treated the same as no view.
        UIManagerHelper.getUIManager(reactContext, UIManagerType.FABRIC)?.resolveView(tag.toInt())
      } catch (e: Exception) {
        null
      }
      if (view == null) {
        promise?.reject(ERROR_UNABLE_TO_SNAPSHOT, "No view found with reactTag: ${tag.toInt()}")
        return@runOnUiThread
      }
      capture(view, options, promise)
    }
  }

  override fun captureScreen(options: ReadableMap?, promise: Promise?) {
    UiThreadUtil.runOnUiThread {
      // With no foreground activity there is no window to draw, so the promise is rejected.
      val activity = reactContext.currentActivity
      if (activity == null) {
        promise?.reject(ERROR_UNABLE_TO_SNAPSHOT, "No current activity")
        return@runOnUiThread
      }
      capture(activity.window.decorView.rootView, options, promise)
    }
  }

  /**
   * Deletes a temporary file this module wrote; other paths are left alone.
   */
  override fun releaseCapture(uri: String?) {
    // A null uri, or a uri without a path, does nothing.
    val path = Uri.parse(uri ?: return).path ?: return
    val file = File(path)
    // Both checks must hold: the parent's canonical path must equal the cache directory, which
    // resolves segments such as .. before comparing, and the name must carry the prefix.
    if (file.parentFile?.canonicalPath == snapshotDir().canonicalPath && file.name.startsWith(TEMP_FILE_PREFIX)) {
      file.delete()
    }
  }

  private fun capture(view: View, options: ReadableMap?, promise: Promise?) {
    // Defaults when options or a key is missing: png, quality 1.0, result tmpfile.
    val format = options?.optString("format") ?: "png"
    val quality = options?.optDouble("quality") ?: 1.0
    val result = options?.optString("result") ?: "tmpfile"
    // Unknown formats are rejected before anything is drawn; webp uses the lossy constant on
    // Android R and later and the older constant before.
    val compressFormat = when (format) {
      "jpg", "jpeg" -> Bitmap.CompressFormat.JPEG
      "webp" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
      "png" -> Bitmap.CompressFormat.PNG
      else -> {
        promise?.reject(ERROR_UNABLE_TO_SNAPSHOT, "Unsupported format: $format")
        return
      }
    }
    // A view that is not laid out yet has zero width or height, and createBitmap cannot take that.
    if (view.width <= 0 || view.height <= 0) {
      promise?.reject(ERROR_UNABLE_TO_SNAPSHOT, "Impossible to snapshot the view: view is invalid (${view.width}x${view.height})")
      return
    }
    try {
      var bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
      view.draw(Canvas(bitmap))
      // width / height (px) scale the capture; one of them alone keeps the aspect ratio
      val width = options?.optDouble("width")?.toInt()
      val height = options?.optDouble("height")?.toInt()
      if (width != null || height != null) {
        // With one side given, the other keeps the aspect ratio in integer pixels; e.g. a
        // 1080x1920 view with width 540 gives h = 1920*540/1080 = 960.
        val w = width ?: (view.width * height!! / view.height)
        val h = height ?: (view.height * width!! / view.width)
        bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true)
      }
      // Quality is a 0..1 fraction turned into the 0..100 compress scale; e.g. 0.8 gives 80 and
      // 1.5 is capped at 100.
      val q = (quality * 100).toInt().coerceIn(0, 100)
      when (result) {
        "base64", "data-uri" -> {
          val out = ByteArrayOutputStream()
          bitmap.compress(compressFormat, q, out)
          val data = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
          // The mime part of the data-uri follows the chosen compressor, so jpg and jpeg both give
          // image/jpeg.
          val mime = if (compressFormat == Bitmap.CompressFormat.PNG) "png" else if (compressFormat == Bitmap.CompressFormat.JPEG) "jpeg" else "webp"
          promise?.resolve(if (result == "base64") data else "data:image/$mime;base64,$data")
        }
        else -> {
          // The extension is jpg for both jpg and jpeg; any other format name is used as it
          // stands.
          val file = tempFile(options?.optString("fileName"), if (format == "jpeg") "jpg" else format)
          file.outputStream().use { bitmap.compress(compressFormat, q, it) }
          promise?.resolve(Uri.fromFile(file).toString())
        }
      }
    } catch (e: Exception) {
      Log.e(TAG, "Failed to capture view snapshot", e)
      promise?.reject(ERROR_UNABLE_TO_SNAPSHOT, "Failed to capture view snapshot: ${e.message}", e)
    }
  }

  /**
   * Temp files live in the app's cache directory; releaseCapture compares against this same
   * directory.
   */
  private fun snapshotDir(): File = reactContext.cacheDir

  private fun tempFile(fileName: String?, extension: String): File {
    // Only the last path element of fileName is kept, e.g. "a/b" gives "b", so a given name cannot
    // leave the cache directory.
    val name = if (fileName.isNullOrEmpty()) null else File(fileName).name
    return if (name == null) {
      // With no name, createTempFile adds a unique part between prefix and extension; with a name
      // the path is fixed, so a repeated name overwrites the earlier file.
      File.createTempFile(TEMP_FILE_PREFIX, ".$extension", snapshotDir())
    } else {
      File(snapshotDir(), "$TEMP_FILE_PREFIX$name.$extension")
    }
  }

  /**
   * Missing and null keys both give null, which lets the callers apply their defaults with ?:.
   */
  private fun ReadableMap.optString(key: String): String? = if (hasKey(key) && !isNull(key)) getString(key) else null

  private fun ReadableMap.optDouble(key: String): Double? = if (hasKey(key) && !isNull(key)) getDouble(key) else null

  companion object {
    val TAG = NativeViewShotModule::class.simpleName

    const val ERROR_UNABLE_TO_SNAPSHOT = "E_UNABLE_TO_SNAPSHOT"

    // 本模块写出的临时文件前缀，releaseCapture 只删除这些文件
    private const val TEMP_FILE_PREFIX = "ReactNative-snapshot-image"
  }
}
