package com.quatavio.components

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.camera.core.BackCamera
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DoubleUtils
import com.quatavio.components.qrcodeview.QRCodeView
import com.quatavio.components.qrcodeview.zxing.utils.ZXingUtils
import com.quatavio.testing.JsHost
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class QRCodeViewTest {
  private lateinit var js: JsHost

  @Before
  fun start() {
    js = JsHost().start()
    js.activityController.windowFocusChanged(true)
    shadowOf(js.app).grantPermissions(Manifest.permission.CAMERA)
    // the beep clip, as the device's media player finds it
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(150, 0) }
    // the picker's double-tap guard keeps the last tap's time, while each test's clock starts again
    DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
  }

  @After
  fun takeImageAway() {
    System.clearProperty(BackCamera.IMAGE_PROPERTY)
  }

  private fun qrImage(text: String): File {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
    val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
    for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
      bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
    }
    return File(js.app.cacheDir, "qr-${text.hashCode()}.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  private fun plainImage(): File {
    val blank = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    return File(js.app.cacheDir, "plain.png").apply { outputStream().use { blank.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  private lateinit var view: QRCodeView

  /** JS puts a scanner on screen; the manager begins scanning once the activity is resumed. */
  private fun createScanner(props: String = "{}") {
    view = js.createView(5, "QRCodeView", props) as QRCodeView
  }

  /** Waits for a scan event; on onCameraRetry it begins again, as JS does. */
  private fun awaitScan(seconds: Int = 10): Pair<String, Any?> {
    var seen = 0
    repeat(seconds * 50) {
      js.idle()
      while (seen < js.events.size) {
        val event = js.events[seen++]
        if (event.first == "onScanFinishBlock") return event
        if (event.first == "onCameraRetry") js.viewCommand(5, "beginScan")
      }
      Thread.sleep(20)
    }
    throw AssertionError("no scan result; events: ${js.events}")
  }

  /** Lets the first start's one-shot retry (500 ms) pass, beginning again on it as JS does. */
  private fun settle() {
    repeat(40) {
      js.idle()
      if (js.events.any { it.first == "onCameraRetry" }) {
        js.events.clear()
        js.viewCommand(5, "beginScan")
      }
      Thread.sleep(20)
    }
  }

  private fun scans() = js.events.filter { it.first == "onScanFinishBlock" }

  private fun backCamera() = ProcessCameraProvider.getInstance(js.app).get().availableCameraInfos.single()

  @Test
  fun qrCodeInFrontOfTheCameraIsDecoded() {
    System.setProperty(BackCamera.IMAGE_PROPERTY, qrImage("https://pay.example.test/order/42").path)
    createScanner()
    assertEquals("onScanFinishBlock" to "https://pay.example.test/order/42", awaitScan())
  }

  @Test
  fun endScanStopsTheCamera() {
    System.setProperty(BackCamera.IMAGE_PROPERTY, plainImage().path)
    createScanner()
    settle()
    val camera = backCamera()
    assertEquals(CameraState.Type.OPEN, camera.cameraState.value!!.type)
    js.viewCommand(5, "endScan")
    assertEquals(CameraState.Type.CLOSED, camera.cameraState.value!!.type)
    js.viewCommand(5, "beginScan")
    repeat(10) { js.idle(); Thread.sleep(20) }
    assertEquals(CameraState.Type.OPEN, camera.cameraState.value!!.type)
  }

  @Test
  fun torchModePropSwitchesTheTorch() {
    // no code in front of the camera: it keeps scanning
    System.setProperty(BackCamera.IMAGE_PROPERTY, plainImage().path)
    createScanner("{\"torchMode\": false}")
    settle()
    val torch = backCamera().torchState
    js.updateView(5, "{\"torchMode\": true}")
    assertEquals(1, torch.value)
    js.updateView(5, "{\"torchMode\": false}")
    assertEquals(0, torch.value)
  }

  @Test
  fun cameraFailureAsksJsToRetry() {
    // the lens sees nothing: the camera fails to open
    System.setProperty(BackCamera.IMAGE_PROPERTY, File(js.app.cacheDir, "none.png").path)
    createScanner()
    // JS begins again on each retry; the camera keeps failing, so each begin is answered with a retry
    var retries = 0
    repeat(250) {
      js.idle()
      if (js.events.count { it.first == "onCameraRetry" } > retries) {
        retries++
        if (retries < 3) js.viewCommand(5, "beginScan")
      }
      Thread.sleep(20)
    }
    assertEquals(listOf("onCameraRetry" to "", "onCameraRetry" to "", "onCameraRetry" to ""), js.events.filter { it.first == "onCameraRetry" })
  }

  /** The gallery is the device's: the user picks [file] there. */
  private fun pickInGallery(file: File) {
    SelectorProviders.getInstance().selectorConfig.onResultCallListener.onResult(arrayListOf(LocalMedia().apply {
      path = file.path
      realPath = file.path
      mimeType = "image/png"
    }))
    repeat(100) {
      js.idle()
      if (scans().isNotEmpty()) return
      Thread.sleep(20)
    }
  }

  @Test
  fun qrCodeInAPickedImageIsDecoded() {
    System.setProperty(BackCamera.IMAGE_PROPERTY, plainImage().path)
    createScanner()
    // (the picker ignores a second tap within 600 ms of the clock's start)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    js.viewCommand(5, "scanPhotoLibraryImage")
    assertEquals("com.luck.picture.lib.basic.PictureSelectorSupporterActivity",
      shadowOf(js.activity).nextStartedActivity.component!!.className)
    pickInGallery(qrImage("收银台 42"))
    assertEquals(listOf("onScanFinishBlock" to "收银台 42"), scans())

    // a picked image without a code answers ""
    js.events.clear()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    js.viewCommand(5, "scanPhotoLibraryImage")
    pickInGallery(plainImage())
    assertEquals(listOf("onScanFinishBlock" to ""), scans())
  }

  @Test
  fun theCameraRestartsOnResumesAfterAPickedImage() {
    System.setProperty(BackCamera.IMAGE_PROPERTY, plainImage().path)
    createScanner()
    settle()
    val camera = backCamera()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    // the gallery covers the scanner; coming back with the picked image does not restart the scan
    js.viewCommand(5, "scanPhotoLibraryImage")
    js.activityController.pause()
    pickInGallery(plainImage())
    js.activityController.resume()
    assertEquals(listOf("onScanFinishBlock" to ""), scans())

    // the user leaves the app and comes back: the camera scans again
    js.activityController.pause()
    assertEquals(CameraState.Type.CLOSED, camera.cameraState.value!!.type)
    js.activityController.resume()
    repeat(10) { js.idle(); Thread.sleep(20) }
    assertEquals(CameraState.Type.OPEN, camera.cameraState.value!!.type)
  }

  @Test
  fun decodedTextIsRecodedAndImagesWithoutCodeGiveNull() {
    // GBK bytes read as ISO-8859-1 (a code without a charset) come back as the Chinese text
    val misread = String("收银台".toByteArray(charset("GBK")), Charsets.ISO_8859_1)
    assertEquals("收银台", ZXingUtils.recode(misread))
    assertEquals("收银台 order 42", ZXingUtils.recode("收银台 order 42"))
    assertEquals("order 42", ZXingUtils.recode("order 42"))
    // Latin-1 text whose bytes aren't GBK stays as it is
    assertEquals("Café No. 7", ZXingUtils.recode("Café No. 7"))

    assertNull(ZXingUtils.syncDecodeQRCode(File(js.app.cacheDir, "missing.png").path))
    assertNull(ZXingUtils.syncDecodeQRCode(""))
  }
}
