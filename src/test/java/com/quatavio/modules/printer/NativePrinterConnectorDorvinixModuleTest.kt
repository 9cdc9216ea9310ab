/*
 * Drives the dorvinix printer module over a shadowed Bluetooth SPP link to an SppPrinterPeer at
 * ADDRESS and checks the exact bytes the printer receives. Tests cover the one-way protocol (a
 * handshake, then plain commands), the two-way protocol of sequenced, acknowledged frames, a reply
 * split across reads, failure with no peer, and HTML rendered to a bitmap and sent as raster
 * bands. setUp enables and bonds the device before installing the peer and creating the module.
 * tearDown disconnects and clears the peer so no link survives into the next test.
 */
package com.quatavio.modules.printer

import android.bluetooth.BluetoothSocket
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import app.printer.PrinterClient
import app.printer.PrinterType
import com.quatavio.testing.JsHost
import com.quatavio.testing.ShadowSppDevice
import com.quatavio.testing.SppPrinters
import devices.printer.SppPrinterPeer
import java.time.Duration
import java.util.zip.CRC32
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothSocket
import transport.BluetoothTransport

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSppDevice::class])
class NativePrinterConnectorDorvinixModuleTest {
  private lateinit var js: JsHost
  private lateinit var m: NativePrinterConnectorDorvinixModule
  private lateinit var peer: SppPrinterPeer

  @Before
  fun setUp() {
    js = JsHost().start()
    SppPrinters.grantAndEnable()
    SppPrinters.device(ADDRESS, "DP-530K", bonded = true)
    peer = SppPrinterPeer.install(ADDRESS)
    m = js.module<NativePrinterConnectorDorvinixModule>("NativePrinterConnectorDorvinixModule")
  }

  @After
  fun tearDown() {
    // the Bluetooth link of the protocol layer is process-wide: close it for the next test
    js.call(m, "disconnectBluetooth", "[\"$ADDRESS\"]")
    SppPrinterPeer.clear()
  }

  /**
   * Printing finishes on another thread after the call resolves, so this polls until size bytes
   * have arrived or 5 s pass. On timeout it returns whatever arrived, and the array assertion then
   * shows the shortfall.
   */
  private fun printed(size: Int): ByteArray {
    val end = System.currentTimeMillis() + 5000
    while (peer.printed().size < size && System.currentTimeMillis() < end) Thread.sleep(10)
    return peer.printed()
  }

  @Test
  fun htmlPrintsAsPrinterCommandsOneWay() {
    assertEquals("true", js.call(m, "connectBluetooth", "[\"$ADDRESS\"]").json())
    // the one-way handshake reached the printer first; the html is escaped, so "&" arrives as text
    assertArrayEquals(HANDSHAKE, peer.received().copyOf(13))
    // The device list comes back as a JSON array string holding one entry per connected printer.
    assertEquals(ADDRESS, JSONArray(js.call(m, "getConnectedBluetoothDevices").value as String).getJSONObject(0).getString("address"))

    assertEquals("true", js.call(m, "htmlPrintBluetooth", "[\"<body><h2>Hi & bye</h2></body>\"]").json())
    assertArrayEquals(H2_HI_AND_BYE, printed(H2_HI_AND_BYE.size))

    assertEquals("true", js.call(m, "disconnectBluetooth", "[\"$ADDRESS\"]").json())
    assertEquals("[]", js.call(m, "getConnectedBluetoothDevices").value)
  }

  @Test
  fun htmlPrintsInAcknowledgedFramesTwoWay() {
    peer.oneWay = false // answers only the two-way protocol
    // The connect and print calls wait up to 20 s instead of the default.
    assertEquals("true", js.call(m, "connectBluetooth", "[\"$ADDRESS\"]", 20_000).json())
    assertEquals("true", js.call(m, "htmlPrintBluetooth", "[\"<body><h2>Hi & bye</h2></body>\"]", 20_000).json())

    val frames = peer.frames()
    // switch to two-way, status with challenge; then status, clear cache, reset sequence, start, data, end, status
    assertEquals(listOf(0x15, 0x16, 0x13, 0x14, 0x17, 0x17, 0x17, 0x17, 0x13), frames.map { it.command })
    // The filter keeps the 0x17 frames that carry bytes. Their sequence numbers must run 0, 1, 2,
    // and their payloads joined must be exactly START, the h2 bytes and END.
    val data = frames.filter { it.command == 0x17 && it.payload.isNotEmpty() }
    assertEquals(listOf(0, 1, 2), data.map { it.seq })
    assertArrayEquals(START + H2_HI_AND_BYE + END, data.map { it.payload }.reduce { a, b -> a + b })
  }

  @Test
  fun aReplySplitAfterItsHeaderByteIsStillRead() {
    peer.oneWay = false
    assertEquals("true", js.call(m, "connectBluetooth", "[\"$ADDRESS\"]", 20_000).json())
    // the first status query of the print is answered here, its reply in two reads: 0x1A, then the rest
    peer.twoWay = false
    // get(null) reads the static activeSocket field of BluetoothTransport; its shadow's input
    // feeder pushes bytes into what the host reads.
    val socket = BluetoothTransport::class.java.getDeclaredField("activeSocket").apply { isAccessible = true }.get(null) as BluetoothSocket
    val toHost = Shadow.extract<ShadowBluetoothSocket>(socket).inputStreamFeeder
    val before = peer.printed().size
    val print = js.start(m, "htmlPrintBluetooth", "[\"<body><h2>Hi & bye</h2></body>\"]")
    // The nine bytes that follow what was printed before are the status query, taken raw from the
    // peer.
    val query = printed(before + 9).copyOfRange(before, before + 9) // 1A 13 seq 04 00 crc, taken as raw bytes
    peer.twoWay = true
    // The reply copies the query's sequence byte (index 2) so the host can pair it with its query.
    val head = byteArrayOf(0x1A, 0x18, query[2], 7, 0, 0, SppPrinterPeer.FLAG_ONLINE.toByte(), SppPrinterPeer.FLAG_ONLINE.toByte())
    val crc = CRC32().apply { update(head) }.value
    // The CRC32 of the head is appended low byte first: byte i is the CRC shifted right by 8 times
    // i.
    val reply = head + ByteArray(4) { (crc shr (8 * it)).toByte() }
    toHost.write(reply, 0, 1)
    // Waits until the host has consumed the lone header byte, so the rest is sure to land in a
    // separate read.
    while (socket.inputStream.available() > 0) Thread.sleep(5) // the host has read the 0x1A alone
    toHost.write(reply, 1, reply.size - 1)
    // Resolving true within 3 s shows that the reader joined the two pieces into one reply.
    assertEquals("resolve true", js.await(print, 3000).let { "${it.kind} ${it.json()}" })
  }

  @Test
  fun connectFailsWithoutAPrinter() {
    // Removes the peer installed in setUp, so nothing answers the connect.
    SppPrinterPeer.clear()
    assertEquals("false", js.call(m, "connectBluetooth", "[\"$ADDRESS\"]").json())
    assertEquals("[]", js.call(m, "getConnectedBluetoothDevices").value)
    assertEquals("false", js.call(m, "printHtmlImageBluetooth", "[\"<p>Hi</p>\", 80, 0]").json())
    assertEquals("false", js.call(m, "htmlPrintBluetooth", "[\"<p>Hi</p>\"]").json())
    // connectorType answers with the connector's code and name even with no printer connected.
    assertEquals("{\"connectorCode\":\"dorvinix\",\"connectorName\":\"映美\"}", js.call(m, "connectorType").json())
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE) // the capture holds what was drawn only in native mode
  fun htmlImageIsCapturedRasterisedAndSentAsOnePage() {
    assertEquals("true", js.call(m, "connectBluetooth", "[\"$ADDRESS\"]").json())
    // Robolectric's WebView renders no HTML: the page's text is drawn by a TextView placed in it
    val text = TextView(js.activity).apply {
      text = "合计 128.00"
      setTextColor(Color.BLACK)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, 24f)
      measure(0, 0)
      layout(0, 0, measuredWidth, measuredHeight)
    }
    // The block may run more than once while the call waits, so these flags make the page load and
    // the height report happen only once each.
    var loaded = false
    var measured = false
    // plays the WebView's part: the page loads and draws, then the page script reports its height (60 px)
    val answer = js.call(m, "printHtmlImageBluetooth", "[\"<p>合计 128.00</p>\", 80, 0]", 20_000) {
      val web = findWebView(js.activity.window.decorView)
      if (web != null && !loaded) {
        web.addView(text)
        // onPageFinished is fired by hand because the shadow WebView never finishes a load itself.
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/")
        loaded = true
      }
      // Advancing the main looper 100 ms lets the module's delayed steps after the load run,
      // including the script it evaluates.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
      val measure = web?.let { shadowOf(it).lastEvaluatedJavascriptCallback }
      if (measure != null && !measured) {
        measured = true
        // evaluateJavascript delivers its result as a JSON string literal, so the object reporting
        // h 60 arrives encoded twice.
        measure.onReceiveValue("\"{\\\"ready\\\":true,\\\"imgs\\\":true,\\\"h\\\":60}\"")
      }
    }
    assertEquals("resolve true", "${answer.kind} ${answer.json()}")

    // 80 mm = 567 px, padded to 568 x 72: page header, the text as 24-dot bands, form feed
    val drawn = Bitmap.createBitmap(568, 72, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    text.draw(Canvas(drawn))
    val bands = PrinterClient.printBitmap(PrinterType.PT_DOT24, drawn)
    val header = byteArrayOf(0x1B, 0x40, 0x1B, 0x28, 0x55, 0x01, 0x00, 0x0A, 0x1B, 0x28, 0x43, 0x02, 0x00, 0xBC.toByte(), 0x07)
    // The header has 15 bytes and the form feed one, hence the 15 + bands + 1 bytes waited for.
    assertArrayEquals(header + bands + byteArrayOf(0x0C), printed(15 + bands.size + 1))
  }

  /**
   * Depth-first search of the view tree that returns the first WebView found, or null if there is
   * none.
   */
  private fun findWebView(view: View): WebView? {
    if (view is WebView) return view
    if (view is ViewGroup) for (i in 0 until view.childCount) findWebView(view.getChildAt(i))?.let { return it }
    return null
  }

  companion object {
    const val ADDRESS = "00:11:22:33:44:77"
    val HANDSHAKE = byteArrayOf(0x1B, 0x1D, 0x1E, 0x04, 0x0F, 0x04, 0x32, 0x32, 0x32, 0x32, 0x1B, 0x1D, 0x1F)
    val START = byteArrayOf(0x1B, 0x1D, 0x1E, 0x05, 0x06, 0x1B, 0x1D, 0x1F)
    val END = byteArrayOf(0x1B, 0x1D, 0x1E, 0x05, 0x07, 0x1B, 0x1D, 0x1F)

    /** h2: bold on, the text, margin/mode/size reset, CRLF. */
    val H2_HI_AND_BYE = byteArrayOf(0x1B, 0x21, 0x08) + "Hi & bye".toByteArray() +
      byteArrayOf(0x1D, 0x4C, 0x00, 0x00, 0x1B, 0x21, 0x00, 0x1D, 0x21, 0x00, 0x0D, 0x0A)
  }
}
