/*
 * Tests the generic printer module through JsHost with Bluetooth shadowed by ShadowSppDevice and
 * SppPrinters. Scanning reports paired, found and finished devices both as events and as the
 * resolved lists. connect bonds the device if needed and links to an SppPrinterPeer. Print jobs
 * (raw ESC/POS and TSPL groups) reach the peer byte for byte, split into chunks whose size depends
 * on the job. Lost links, adapter switching through the system's enable dialog, connector metadata
 * and an A4 job that never loads are covered too. Every test starts with the adapter granted and
 * enabled.
 */
package com.quatavio.modules.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import com.quatavio.modules.escprint.PictureUtils
import com.quatavio.testing.JsHost
import com.quatavio.testing.ShadowSppDevice
import com.quatavio.testing.SppPrinters
import devices.printer.SppPrinterPeer
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSppDevice::class])
class NativePrinterModuleTest {
  private lateinit var js: JsHost
  private lateinit var m: NativePrinterModule

  @Before
  fun setUp() {
    js = JsHost().start()
    SppPrinters.grantAndEnable()
    m = js.module<NativePrinterModule>("NativePrinterModule")
  }

  @After
  fun tearDown() {
    SppPrinterPeer.clear()
  }

  private fun connect(): SppPrinterPeer {
    // The peer is installed before connecting so the socket finds a printer; connect must resolve
    // with the text success.
    val peer = SppPrinterPeer.install(P58)
    SppPrinters.device(P58, "P58", bonded = true)
    assertEquals("resolve success", js.call(m, "connect", "[\"$P58\"]").let { "${it.kind} ${it.json()}" })
    return peer
  }

  /**
   * Polls until size bytes have reached the peer or 5 s pass, then returns what arrived.
   */
  private fun waitFor(peer: SppPrinterPeer, size: Int): ByteArray {
    val end = System.currentTimeMillis() + 5000
    while (peer.received().size < size && System.currentTimeMillis() < end) Thread.sleep(10)
    return peer.received()
  }

  /**
   * The sizes of the writes the connected printer made, one per chunk; !! fails the test if no
   * printer is connected.
   */
  private fun sentSizes() = m.myPrinter!!.sent.map { it.size }

  @Test
  fun scanDevicesReportsPairedFoundAndDone() {
    SppPrinters.device(P58, "P58", bonded = true)
    val found = SppPrinters.device(TSC, "TSC-244", bonded = false)
    // The broadcasts are posted to the main looper, so they run while scanDevices waits; the same
    // device is announced twice.
    Handler(Looper.getMainLooper()).post {
      for (i in 1..2) js.app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
      js.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }
    val answer = js.call(m, "scanDevices")

    assertEquals("resolve", answer.kind)
    val result = JSONObject(answer.value as String)
    assertEquals(P58, result.getJSONArray("paired").getJSONObject(0).getString("address"))
    assertEquals("TSC-244", result.getJSONArray("found").getJSONObject(0).getString("name"))
    // Two ACTION_FOUND broadcasts for one device yield a single found entry.
    assertEquals(1, result.getJSONArray("found").length())
    assertEquals(
      listOf("EVENT_DEVICE_ALREADY_PAIRED", "EVENT_DEVICE_FOUND", "EVENT_DEVICE_DISCOVER_DONE"),
      js.events.map { it.first }.filter { it.startsWith("EVENT_") }
    )
    val events = js.events.filter { it.first.startsWith("EVENT_") }
    // The found event's payload carries the device class as a string.
    assertEquals("1664", JSONObject(events[1].second as String).getString("deviceClass"))
    // The done event carries the same lists the call resolved with.
    assertEquals(result.toString(), JSONObject(events[2].second as String).toString())
    // stopping resolves the lists as they stand
    assertEquals(result.toString(), JSONObject(js.call(m, "stopScanDevices").value as String).toString())
  }

  @Test
  fun aSecondScanSettlesTheFirstAndWaitsForItsOwnDiscovery() {
    val found = SppPrinters.device(TSC, "TSC-244", bonded = false)
    val first = js.start(m, "scanDevices")
    // Waits until the first scan's discovery is really running, so the second scan has a discovery
    // to cancel.
    assertTrue(js.idleUntil(2000) { SppPrinters.adapter.isDiscovering })
    val second = js.start(m, "scanDevices")
    // Starting a second scan resolves the first with its lists so far.
    assertEquals("resolve", js.await(first, 2000).kind)

    // the finish of the discovery the second scan cancelled does not settle it
    js.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    js.idle()
    // A null answer means the second scan is still pending.
    assertNull(second.answer)
    js.app.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found))
    js.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    val answer = js.await(second, 2000)
    assertEquals("resolve", answer.kind)
    assertEquals(TSC, JSONObject(answer.value as String).getJSONArray("found").getJSONObject(0).getString("address"))
  }

  @Test
  fun printEscPosBytesReachThePrinter() {
    val peer = connect()
    // The trailing -1 is byte 0xFF; it travels as "-1" in the comma list and must arrive
    // unchanged.
    val bytes = byteArrayOf(0x1B, 0x40, 'H'.code.toByte(), 'i'.code.toByte(), 0x0A, 0x1D, 0x56, 0x00, -1)
    val answer = js.call(m, "printEscPos", "[\"${bytes.joinToString(",")}\"]")

    assertEquals("resolve write_success", "${answer.kind} ${answer.json()}")
    assertArrayEquals(bytes, waitFor(peer, bytes.size))
    assertEquals(
      "{\"name\":\"P58\",\"address\":\"$P58\"}",
      JSONObject(js.call(m, "getConnectedDevices").value as String).toString()
    )
  }

  @Test
  fun printTsplGroupsReachThePrinterInChunks() {
    val peer = connect()
    val label = Bitmap.createBitmap(16, 128, Bitmap.Config.ARGB_8888).apply { setPixel(0, 0, Color.BLACK) }
    // Groups are converted to arrays of unsigned values (and 0xFF), since the module reads the job
    // as JSON numbers.
    val groups = PictureUtils.TSPL_PrintBMP(label, 16, 0, 0, 8, 4, 2, 1, 0)
    val json = JSONObject().put("posValueArray", JSONArray(groups.map { g -> JSONArray(g.map { it.toInt() and 0xFF }) }))
    val answer = js.call(m, "printTspl", JSONArray().put(json.toString()).toString())

    assertEquals("resolve write_success", "${answer.kind} ${answer.json()}")
    val all = groups.reduce { a, b -> a + b }
    assertArrayEquals(all, waitFor(peer, all.size))
    // ISO_8859_1 maps each byte to one char, so the TSPL header text can be compared directly.
    assertTrue(String(all, Charsets.ISO_8859_1).startsWith("SIZE 2 mm,16 mm\r\nGAP 2 mm,0 mm\r\nDENSITY 8\r\nSPEED 4\r\n"))
    // Each TSPL group is written as one chunk, so the write sizes equal the group sizes.
    assertEquals(groups.map { it.size }, sentSizes())
  }

  @Test
  fun chunkSizeFollowsTheJob() {
    connect()
    // text: 1024-byte chunks
    js.call(m, "printEscPos", "[\"${(listOf(27, 64) + List(1498) { 65 }).joinToString(",")}\"]")
    assertEquals(listOf(1024, 476), sentSizes())
    // an image job (third byte ESC): 512-byte chunks
    js.call(m, "printEscPos", "[\"${(listOf(27, 64, 27, 97, 0) + List(1095) { 255 }).joinToString(",")}\"]")
    assertEquals(listOf(1024, 476, 512, 512, 76), sentSizes())
    // TSPL: each group on its own; a flat list is one group
    js.call(m, "printTspl", "[\"{\\\"posValueArray\\\":[${List(1030) { 1 }.joinToString(",")}]}\"]")
    assertEquals(listOf(1024, 476, 512, 512, 76, 1024, 6), sentSizes())
  }

  @Test
  fun failedConnectAndPrintWithoutPrinterReject() {
    // Bonded but with no peer installed, the socket connect fails; the call rejects with message
    // failed, and a print then rejects with PRINT_ERROR.
    SppPrinters.device(P58, "P58", bonded = true) // no printer answers there
    val answer = js.call(m, "connect", "[\"$P58\"]")
    assertEquals("reject failed", "${answer.kind} ${answer.map.getString("message")}")
    assertEquals("PRINT_ERROR", js.call(m, "printEscPos", "[\"27,64\"]").map.getString("code"))

    // With the adapter off, connect rejects with its own message before any connect attempt.
    shadowOf(SppPrinters.adapter).setEnabled(false)
    assertEquals("BT NOT ENABLED", js.call(m, "connect", "[\"$P58\"]").map.getString("message"))
  }

  @Test
  fun connectPairsAnUnbondedPrinterFirst() {
    // The peer answers, but the device starts unbonded, so connect must bond it before linking.
    val peer = SppPrinterPeer.install(TSC)
    val device = SppPrinters.device(TSC, "TSC-244", bonded = false)
    // the system pairs it (createBond), then reports the bond
    assertEquals("resolve", js.call(m, "connect", "[\"$TSC\"]").kind)
    assertEquals(BluetoothDevice.BOND_BONDED, device.bondState)
    js.call(m, "printEscPos", "[\"10\"]")
    assertArrayEquals(byteArrayOf(10), waitFor(peer, 1))
  }

  @Test
  fun lostLinkAndDisconnectForgetTheDevice() {
    connect()
    // An ACL disconnect for P58 makes the module emit EVENT_CONNECTION_LOST with the address and
    // forget the device, so getConnectedDevices rejects.
    js.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, SppPrinters.adapter.getRemoteDevice(P58)))
    js.idle()
    assertEquals("EVENT_CONNECTION_LOST", js.events.last().first)
    assertEquals(P58, JSONObject(js.events.last().second as String).getString("address"))
    assertEquals("reject", js.call(m, "getConnectedDevices").kind)

    connect()
    // An explicit disconnect after reconnecting also forgets the device.
    assertEquals("resolve success", js.call(m, "disconnect", "[\"$P58\"]").let { "${it.kind} ${it.json()}" })
    assertEquals("reject", js.call(m, "getConnectedDevices").kind)
  }

  @Test
  fun bluetoothStateIsReadAndSwitched() {
    SppPrinters.device(P58, "P58", bonded = true)
    assertEquals("true", js.call(m, "isBluetoothEnabled").json())
    // With the adapter already on, enableBluetooth resolves with the bonded devices.
    assertEquals(P58, JSONArray(js.call(m, "enableBluetooth").value as String).getJSONObject(0).getString("address"))
    assertEquals("true", js.call(m, "disableBluetooth").json())
    assertEquals("false", js.call(m, "isBluetoothEnabled").json())

    // off: the system's enable dialog is asked, and its answer settles the call
    Handler(Looper.getMainLooper()).post {
      val request = shadowOf(js.activity).nextStartedActivityForResult
      assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.action)
      shadowOf(js.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
    }
    assertEquals("ERR", js.call(m, "enableBluetooth").map.getString("code"))
  }

  @Test
  fun connectorTypesUnpairAndConstants() {
    assertEquals(
      "{\"connectorTypes\":[{\"connectorCode\":\"dorvinix\",\"connectorName\":\"映美\"},{\"connectorCode\":\"generic\",\"connectorName\":\"通用\"}]}",
      js.call(m, "getConnectorTypes").json()
    )
    // unpair resolves with the address it was given.
    assertEquals(P58, js.call(m, "unpair", "[\"$P58\"]").json())
    assertEquals("EVENT_CONNECTION_LOST", js.call(m, "getConstants").map.getString("EVENT_CONNECTION_LOST"))
  }

  @Test
  fun printA4FailsWhenThePageNeverLoads() {
    // Robolectric's WebView loads nothing, so A4Print's 10 s load limit answers
    val answer = js.call(m, "printA4", "[\"<p>x</p>\"]") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    assertEquals("reject 打印失败", "${answer.kind} ${answer.map.getString("message")}")
  }

  companion object {
    const val P58 = "00:11:22:33:44:55"
    const val TSC = "00:11:22:33:44:66"
  }
}
