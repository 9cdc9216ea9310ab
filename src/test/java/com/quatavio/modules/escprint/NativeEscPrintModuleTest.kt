/*
 * Feeds a small drawing through the print module as JS would. draw creates a canvas and puts
 * centred bold text and a tiny PNG logo on it. encode then turns the canvas into an ESC/POS raster
 * byte list plus a base64 image, while tsplEncode turns it into TSPL label text. The canvas lives
 * in the module between calls, so draw must come before either encoder.
 */
package com.quatavio.modules.escprint

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import com.quatavio.testing.JsHost
import java.io.ByteArrayOutputStream
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class NativeEscPrintModuleTest {
  private lateinit var js: JsHost
  private lateinit var m: NativeEscPrintModule

  @Before
  fun setUp() {
    js = JsHost().start()
    m = js.module<NativeEscPrintModule>("NativeEscPrintModule")
  }

  /** An 8 x 2 PNG, base64 as JS sends it, black at (0, 0) and (7, 1). */
  private val logo: String = Bitmap.createBitmap(8, 2, Bitmap.Config.ARGB_8888).run {
    // Every pixel is set white first, so only the two black pixels set after it count as dots.
    setPixels(IntArray(16) { Color.WHITE }, 0, 8, 0, 0, 8, 2)
    setPixel(0, 0, Color.BLACK)
    setPixel(7, 1, Color.BLACK)
    val png = ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.PNG, 100, it) }
    Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP)
  }

  private fun draw(width: Int, height: Int) {
    js.call(m, "createCanvas", "[$width, $height]")
    js.call(m, "font", "[24]")
    js.call(m, "bold", "[true]")
    js.call(m, "textAlign", "[\"center\"]")
    js.call(m, "setStrokeWidth", "[2]")
    js.call(m, "fillText", "[\"合计\", 24, 24]")
    // The logo sits flush with the right edge at x width - 8 and y 1, so on a 64-wide canvas its
    // black pixels land at (56, 1) and (63, 2).
    js.call(m, "fillImage", "[\"$logo\", ${width - 8}, 1, 8, 2]")
  }

  private fun bytes(a: JSONArray) = ByteArray(a.length()) { a.getInt(it).toByte() }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // text is drawn only in native mode
  fun receiptBecomesEscPosRasterAndAnImage() {
    draw(64, 32)
    val out = JSONObject(js.call(m, "encode").value as String)

    val pos = bytes(out.getJSONArray("posValue"))
    val header = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 8, 0, 32, 0)
    assertArrayEquals(header, pos.copyOf(13))
    // One bit per dot: 64 dots make 8 bytes a row, times 32 rows, after 13 header bytes and before
    // one trailing byte, 270 in all.
    assertEquals(13 + 8 * 32 + 1, pos.size)
    assertEquals(0x0A.toByte(), pos.last())
    // Dot (x, y) is bit 7 - x % 8 of byte 13 + y * 8 + x / 8, so the leftmost dot of each byte is
    // its high bit.
    val dots = (0 until 32).flatMap { y -> (0 until 64).filter { x -> pos[13 + y * 8 + x / 8].toInt() shr (7 - x % 8) and 1 == 1 }.map { x -> x to y } }
    // the logo's two dots right of x 48; "合计" centred on x 24 above the baseline y 24, each character dots its half
    assertEquals(listOf(56 to 1, 63 to 2), dots.filter { it.first >= 48 })
    assertTrue(dots.all { it.first >= 48 || it.second in 2..27 })
    assertTrue(dots.any { it.first < 24 } && dots.any { it.first in 24..47 })
    val image = Base64.decode(out.getString("base64"), Base64.DEFAULT)
    assertEquals(64, BitmapFactory.decodeByteArray(image, 0, image.size).width)
    // the canvas is gone after encoding
    assertEquals("null", js.call(m, "encode").json())
  }

  // legacy graphics (the default): the text draws nothing there, so the label's bytes are the logo's alone
  @Test
  fun labelBecomesTspl() {
    draw(16, 4)
    // The label is 16 x 4 dots, so the logo sits at x 8 and the bitmap is 2 bytes wide and 4 rows
    // high.
    val out = JSONObject(js.call(m, "tsplEncode", "[0, 0, 8, 4, 2, 0, 0]").value as String)
    val groups = out.getJSONArray("posValueArray")
    assertEquals(1, groups.length())
    val label = String(bytes(groups.getJSONArray(0)), Charsets.ISO_8859_1)
    assertEquals(
      "SIZE 2 mm,1 mm\r\nGAP 2 mm,0 mm\r\nDENSITY 8\r\nSPEED 4\r\nDIRECTION 0\r\nCLS\r\n" +
        "BITMAP 0,0,2,4,0,\u00ff\u00ff\u00ff\u007f\u00ff\u00fe\u00ff\u00ff\r\nPRINT 1,1\r\n",
      label
    )
  }
}
