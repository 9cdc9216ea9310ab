/*
 * Calls the raster helpers directly on small made-up bitmaps. It checks the exact ESC/POS and TSPL
 * bytes they give, the grey-to-black-and-white step with width padding, and the dithering variant.
 * Some helpers take a list of bitmaps as a cache, which clearBitmapCache recycles and empties.
 */
package com.quatavio.modules.escprint

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PictureUtilsTest {
  private fun bitmap(w: Int, h: Int, vararg black: Pair<Int, Int>) =
    Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
      eraseColor(Color.WHITE)
      setPixels(IntArray(w * h) { Color.WHITE }, 0, w, 0, 0, w, h)
      for ((x, y) in black) setPixel(x, y, Color.BLACK)
    }

  @Test
  fun escPosRasterHasHeaderAndOneBitPerDot() {
    val out = PictureUtils.POS_PrintBMP(bitmap(10, 2, 0 to 0, 9 to 1), 10, 2, 0)
    val header = byteArrayOf(0x1B, 0x40, 0x1B, 0x61, 0, 0x1D, 0x76, 0x30, 0, 2, 0, 2, 0)
    // A 10-dot row needs 2 bytes, so two rows give four data bytes; (0, 0) is the high bit of the
    // first and (9, 1) is bit 6 of the fourth.
    assertArrayEquals(header + byteArrayOf(0x80.toByte(), 0, 0, 0x40, 0x0A), out)
  }

  @Test
  fun imagesAreMadeBlackAndWhiteAndPaddedToWholeBytes() {
    val cache = mutableListOf<Bitmap>()
    val grey = bitmap(13, 2).apply { setPixel(12, 1, Color.rgb(60, 60, 60)); setPixel(0, 0, Color.rgb(200, 200, 200)) }
    val bw = PictureUtils.convertToBlackAndWhite(cache, grey)
    val padded = PictureUtils.adjustWidthToMultipleOfEight(cache, bw)
    // 13 dots round up to the next multiple of eight, 16.
    assertEquals(16, padded.width)
    assertEquals(Color.BLACK, padded.getPixel(12, 1))
    assertEquals(Color.WHITE, padded.getPixel(0, 0))
    PictureUtils.clearBitmapCache(cache)
    assertTrue(grey.isRecycled && padded.isRecycled && cache.isEmpty())
  }

  @Test
  fun tsplLabelHoldsSetUpBitmapAndPrint() {
    val one = PictureUtils.TSPL_PrintBMP(bitmap(10, 2, 0 to 0), 10, 5, 6, 8, 4, 3, 0, 0)
    assertEquals(1, one.size)
    val text = String(one[0], Charsets.ISO_8859_1)
    // SIZE is the width and height in dots divided by 8 and rounded up, here 10 and 2 dots giving
    // 2 mm and 1 mm; the 5 and 6 passed in become the BITMAP position and the 3 becomes the GAP.
    assertEquals(
      "SIZE 2 mm,1 mm\r\nGAP 3 mm,0 mm\r\nDENSITY 8\r\nSPEED 4\r\nDIRECTION 0\r\nCLS\r\nBITMAP 5,6,2,2,0,\u007f\u00ff\u00ff\u00ff\r\nPRINT 1,1\r\n",
      text
    )
    // banded: one BITMAP per 64 rows, set-up first and PRINT last
    val bands = PictureUtils.TSPL_PrintBMP(bitmap(8, 130), 8, 0, 0, 8, 4, 2, 1, 0).map { String(it, Charsets.ISO_8859_1) }
    // 130 rows split into bands of 64, 64 and 2, and the second band starts at row 64 with one
    // byte per row.
    assertEquals(3, bands.size)
    assertTrue(bands[0].startsWith("SIZE 1 mm,17 mm") && bands[1].startsWith("BITMAP 0,64,1,64,0,") && bands[2].endsWith("PRINT 1,1\r\n"))
  }

  @Test
  fun advancedLabelDithersGrey() {
    val grey = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { setPixels(IntArray(64) { Color.rgb(128, 128, 128) }, 0, 8, 0, 0, 8, 8) }
    val plain = PictureUtils.TSPL_PrintBMP(grey, 8, 0, 0, 8, 4, 2, 0, 0)[0]
    val cache = mutableListOf<Bitmap>()
    val dithered = PictureUtils.TSPL_PrintBMP_Advanced(cache, grey, 8, 0, 0, 8, 4, 2, 0, 0)[0]
    // Takes the 8 bitmap bytes that end just before the 13 characters of the line break, PRINT
    // line and final line break, and counts cleared bits as dots.
    fun dots(label: ByteArray) = label.copyOfRange(label.size - 8 - 13, label.size - 13).sumOf { 8 - Integer.bitCount(it.toInt() and 0xFF) }
    assertEquals(0, dots(plain)) // mid grey is above the threshold
    assertTrue(dots(dithered) in 24..40) // about half the dots
    assertEquals(2, cache.size)
  }
}
