/*
 * Checks NativeViewShotModule's capture calls from JS: screen captures and captures of a view by
 * tag, written as PNG or JPEG files or returned as base64 or a data URI, scaling to a requested
 * width, rejection of bad requests, and deletion of released captures. Image sizes are read with a
 * bounds-only decode, and the format is checked from the first bytes.
 */
package com.quatavio.modules.viewshot

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import com.quatavio.testing.JsHost
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeViewShotModuleTest {
  private lateinit var js: JsHost
  private lateinit var m: NativeViewShotModule

  @Before
  fun start() {
    js = JsHost().start()
    m = js.module<NativeViewShotModule>("NativeViewShotModule")
  }

  /**
   * inJustDecodeBounds fills in outWidth and outHeight without decoding any pixels.
   */
  private fun size(file: File) = BitmapFactory.Options().apply {
    inJustDecodeBounds = true
    BitmapFactory.decodeFile(file.path, this)
  }.let { it.outWidth to it.outHeight }

  @Test
  fun screenIsCapturedToAFileAndReleased() {
    val answer = js.call(m, "captureScreen", "[{\"format\": \"png\"}]")
    assertEquals("resolve", answer.kind)
    val file = File(Uri.parse(answer.value as String).path!!)
    assertTrue(file.length() > 0)
    // A PNG file begins with byte 0x89 followed by the letters P, N and G.
    assertArrayEquals(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte()), file.readBytes().copyOf(4))
    val decor = js.activity.window.decorView
    // The capture has the decor view's size.
    assertEquals(decor.width to decor.height, size(file))

    // Releasing a file the module produced deletes it.
    js.call(m, "releaseCapture", "[\"${answer.value}\"]", timeoutMs = 0)
    assertFalse(file.exists())
  }

  @Test
  fun viewTheHostCreatedIsCapturedByTag() {
    // The host creates a view with tag 21 so that captureRef can find it.
    val view = js.createView(21, "QRCodeView", "{}")
    val answer = js.call(m, "captureRef", "[21, {\"format\": \"jpg\", \"fileName\": \"scanner\"}]")
    val file = File(Uri.parse(answer.value as String).path!!)
    // The fileName "scanner" and the jpg format both appear in the generated file name.
    assertEquals("ReactNative-snapshot-imagescanner.jpg", file.name)
    assertTrue(view.width > 0)
    assertEquals(view.width to view.height, size(file))
  }

  @Test
  fun captureIsScaledAndEncodedAsAsked() {
    // Width 100 scales the capture, and result base64 returns the encoded bytes instead of a file.
    val answer = js.call(m, "captureScreen", "[{\"format\": \"jpg\", \"quality\": 0.8, \"width\": 100, \"result\": \"base64\"}]")
    val bytes = Base64.decode(answer.value as String, Base64.DEFAULT)
    // JPEG start-of-image marker
    assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), bytes.copyOf(2))
    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    assertEquals(100, bitmap.width)

    // With no format given, a data URI is PNG.
    val uri = js.call(m, "captureScreen", "[{\"result\": \"data-uri\"}]").value as String
    assertTrue(uri.startsWith("data:image/png;base64,"))
  }

  @Test
  fun badRequestsAreRejectedAndForeignFilesKept() {
    // A null tag, the unknown tag 4711 and the gif format all reject with E_UNABLE_TO_SNAPSHOT.
    assertEquals("E_UNABLE_TO_SNAPSHOT", js.call(m, "captureRef", "[null, {}]").map.getString("code"))
    assertEquals("E_UNABLE_TO_SNAPSHOT", js.call(m, "captureRef", "[4711, {}]").map.getString("code"))
    assertEquals("E_UNABLE_TO_SNAPSHOT", js.call(m, "captureScreen", "[{\"format\": \"gif\"}]").map.getString("code"))
    val other = File(js.app.cacheDir, "keep.png").apply { writeText("x") }
    // A file the module did not create is left in place.
    js.call(m, "releaseCapture", "[\"${Uri.fromFile(other)}\"]", timeoutMs = 0)
    assertTrue(other.exists())
  }
}
