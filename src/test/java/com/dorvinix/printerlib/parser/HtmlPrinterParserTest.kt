package com.dorvinix.printerlib.parser

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParserException

@RunWith(RobolectricTestRunner::class)
class HtmlPrinterParserTest {
  private val parser = HtmlPrinterParser.getInstance()
  private val reset = byteArrayOf(0x1D, 0x4C, 0, 0, 0x1B, 0x21, 0, 0x1D, 0x21, 0)
  private val crlf = "\r\n".toByteArray()

  private fun gb(s: String) = s.toByteArray(charset("GB18030"))

  @Test
  fun markupBecomesEscPosCommands() {
    val out = parser.parseHtml(
      "<html><head><title>x</title></head><body style=\"width:384\">" +
        "<p style=\"text-align:center\">Total</p><h1>合计</h1><hr/><p style=\"display:none\">hidden</p></body></html>"
    )
    val spaces = " ".repeat((384 - 5 * 12) / 2 / 12)
    val expected = byteArrayOf(0x1D, 0x57, 0x80.toByte(), 0x01) + reset + // body: print area 384 dots
      gb(spaces + "Total" + spaces) + reset + crlf + // centred in 12-dot spaces
      byteArrayOf(0x1B, 0x21, 0x08, 0x1D, 0x21, 0x11) + gb("合计") + reset + crlf + // h1: bold, double size
      gb("-".repeat(32)) + crlf + // hr: one line of 384 / 12 characters
      crlf // a hidden paragraph leaves only its line end
    assertArrayEquals(expected, out)
  }

  @Test
  fun barcodesAndQrCodes() {
    val out = parser.parseHtml("<body style=\"width:384\"><label barcode=\"code128\">A1</label><label qrcode=\"qr\">hi</label></body>")!!
    val body = 4 + reset.size
    // CODE128 in code set B, then left alignment again
    assertArrayEquals(byteArrayOf(0x1D, 0x6B, 73, 4, '{'.code.toByte(), 'B'.code.toByte(), 'A'.code.toByte(), '1'.code.toByte(), 0x1B, 0x61, 0), out.copyOfRange(body, body + 11))
    // the QR code as a 128 x 128 raster image: GS v 0, 16 bytes a row
    assertArrayEquals(byteArrayOf(0x1D, 0x76, 0x30, 0, 16, 0, 128.toByte(), 0), out.copyOfRange(body + 11, body + 19))
    assertEquals(body + 11 + 8 + 16 * 128 + 3, out.size)
  }

  @Test(expected = XmlPullParserException::class)
  fun unclosedMarkupIsRefused() {
    parser.parseHtml("<body><p>open</body>")
  }
}
