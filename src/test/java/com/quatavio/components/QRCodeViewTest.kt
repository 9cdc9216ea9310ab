package com.quatavio.components

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.BackCamera
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.quatavio.components.qrcodeview.QRCodeView
import com.quatavio.components.qrcodeview.zxing.utils.ZXingUtils
import com.quatavio.testing.JsHost
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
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
    return File(js.app.cacheDir, "qr.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  private fun plainImage(): File {
    val blank = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    return File(js.app.cacheDir, "plain.png").apply { outputStream().use { blank.compress(Bitmap.CompressFormat.PNG, 100, it) } }
  }

  /** Waits for a scan event; on onCameraRetry it begins again, as JS does. */
  private fun awaitScan(view: QRCodeView, seconds: Int = 10): Pair<String, Any?> {
    var seen = js.events.size
    repeat(seconds * 50) {
      js.idle()
      while (seen < js.events.size) {
        val event = js.events[seen++]
        if (event.first == "onScanFinishBlock") return event
        if (event.first == "onCameraRetry") view.onViewBeginScan()
      }
      Thread.sleep(20)
    }
    throw AssertionError("no scan result; events: ${js.events}")
  }

  @Test
  fun qrCodeInFrontOfTheCameraIsDecoded() {
    System.setProperty(BackCamera.IMAGE_PROPERTY, qrImage("https://pay.example.test/order/42").path)
    val view = js.createView(9, "QRCodeView") as QRCodeView
    js.viewCommand(9, "beginScan")
    assertEquals("onScanFinishBlock" to "https://pay.example.test/order/42", awaitScan(view))
  }

  @Test
  fun torchFollowsTheView() {
    // no code in front of the camera: it keeps scanning
    System.setProperty(BackCamera.IMAGE_PROPERTY, plainImage().path)
    val view = js.createView(9, "QRCodeView") as QRCodeView
    js.viewCommand(9, "beginScan")
    // the first start in a process is retried once after 500 ms: JS begins again
    repeat(40) {
      js.idle()
      if (js.events.any { it.first == "onCameraRetry" }) {
        js.events.clear()
        view.onViewBeginScan()
      }
      Thread.sleep(20)
    }
    js.updateView(9, "{\"torchMode\": true}")
    js.idle()
    val torch = ProcessCameraProvider.getInstance(js.app).get().availableCameraInfos.single().torchState
    assertEquals(1, torch.value)
    js.updateView(9, "{\"torchMode\": false}")
    js.idle()
    assertEquals(0, torch.value)
  }

  @Test
  fun cameraFailureAsksJsToRetry() {
    // the lens sees nothing: the camera fails to open
    System.setProperty(BackCamera.IMAGE_PROPERTY, File(js.app.cacheDir, "none.png").path)
    val view = js.createView(9, "QRCodeView") as QRCodeView
    js.viewCommand(9, "beginScan")
    // JS begins again on each retry; the camera keeps failing, so each begin is answered with a retry
    var retries = 0
    repeat(250) {
      js.idle()
      if (js.events.count { it.first == "onCameraRetry" } > retries) {
        retries++
        if (retries < 3) view.onViewBeginScan()
      }
      Thread.sleep(20)
    }
    // three failed begins, and the retry the first start in a process always gets
    assertEquals(List(4) { "onCameraRetry" to "" }, js.events.filter { it.first == "onCameraRetry" })
  }

  @Test
  fun decodedTextIsRecodedAndImagesWithoutCodeGiveNull() {
    // GBK bytes read as ISO-8859-1 (a code without a charset) come back as the Chinese text
    val misread = String("收银台".toByteArray(charset("GBK")), Charsets.ISO_8859_1)
    assertEquals("收银台", ZXingUtils.recode(misread))
    assertEquals("收银台 order 42", ZXingUtils.recode("收银台 order 42"))
    assertEquals("order 42", ZXingUtils.recode("order 42"))

    assertEquals("收银台", ZXingUtils.syncDecodeQRCode(qrImage("收银台").path))
    assertNull(ZXingUtils.syncDecodeQRCode(plainImage().path))
    assertNull(ZXingUtils.syncDecodeQRCode(File(js.app.cacheDir, "missing.png").path))
    assertNull(ZXingUtils.syncDecodeQRCode(""))
  }
}
