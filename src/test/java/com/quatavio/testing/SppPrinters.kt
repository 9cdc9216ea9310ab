package com.quatavio.testing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Handler
import android.os.Looper
import devices.printer.SppPrinterPeer
import java.io.IOException
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

/**
 * Robolectric's BluetoothDevice with one change: each RFCOMM socket is a new one, and its other end is the
 * [SppPrinterPeer] installed at the device's address (with no printer there, connecting fails). Use with
 * `@Config(shadows = [ShadowSppDevice::class])`.
 */
@Implements(BluetoothDevice::class)
class ShadowSppDevice : ShadowBluetoothDevice() {
  @RealObject lateinit var device: BluetoothDevice

  @Implementation
  override fun createRfcommSocketToServiceRecord(uuid: UUID?): BluetoothSocket {
    val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
    val end: ShadowBluetoothSocket = Shadow.extract(socket)
    val peer = SppPrinterPeer.at(device.address)
    if (peer == null) {
      end.setConnectException(IOException("no printer at ${device.address}"))
      socket.close()
    } else {
      peer.attach(end.outputStreamSink, end.inputStreamFeeder)
    }
    return socket
  }

  /**
   * The system's pairing: the bond state goes to BOND_BONDING and then, where a printer answers at the address, to
   * BOND_BONDED (it joins the adapter's bonded devices), else back to BOND_NONE; each change is broadcast
   * (ACTION_BOND_STATE_CHANGED) from the main looper, one after another.
   */
  @Implementation
  override fun createBond(): Boolean {
    if (bondState != BluetoothDevice.BOND_NONE) return false
    bond(BluetoothDevice.BOND_BONDING)
    Handler(Looper.getMainLooper()).post {
      if (bondState != BluetoothDevice.BOND_BONDING) return@post // cancelled or bonded meanwhile
      if (SppPrinterPeer.at(device.address) == null) bond(BluetoothDevice.BOND_NONE)
      else {
        val adapter = SppPrinters.adapter
        shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
        bond(BluetoothDevice.BOND_BONDED)
      }
    }
    return true
  }

  private fun bond(state: Int) {
    val previous = bondState
    setBondState(state)
    RuntimeEnvironment.getApplication().sendBroadcast(
      Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous)
    )
  }
}

/**
 * Robolectric's BluetoothAdapter with the system's discovery, which finds the printers of [SppPrinters.forRun]:
 * startDiscovery broadcasts ACTION_DISCOVERY_STARTED, ACTION_FOUND per printer, then ACTION_DISCOVERY_FINISHED, each
 * posted to the main looper as the system's broadcasts arrive; cancelDiscovery ends a running discovery (FINISHED).
 */
@Implements(BluetoothAdapter::class)
class ShadowSppAdapter : ShadowBluetoothAdapter() {
  private var discovery = 0

  @Implementation
  override fun startDiscovery(): Boolean {
    if (!isEnabled()) return false
    super.startDiscovery()
    val found = SppPrinters.printers.filter { SppPrinterPeer.at(it) != null }.map { address ->
      val device = getRemoteDevice(address)
      Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
        .putExtra(BluetoothDevice.EXTRA_NAME, device.name).putExtra(BluetoothDevice.EXTRA_CLASS, device.bluetoothClass)
        .putExtra(BluetoothDevice.EXTRA_RSSI, (-50).toShort()).putExtra(BluetoothDevice.EXTRA_IS_COORDINATED_SET_MEMBER, false)
    }
    send(++discovery, listOf(Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) + found + Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    return true
  }

  @Implementation
  override fun cancelDiscovery(): Boolean {
    if (!isEnabled()) return false
    if (isDiscovering()) {
      discovery++
      stop()
      RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }
    return true
  }

  /**
   * Sends [intents] one after another from the main looper, as the system does (each is delivered before the next is
   * sent; discovery has ended when the last arrives); a newer start or a cancel drops the rest.
   */
  private fun send(run: Int, intents: List<Intent>) {
    Handler(Looper.getMainLooper()).post {
      if (run != discovery) return@post
      if (intents.size == 1) stop()
      RuntimeEnvironment.getApplication().sendBroadcast(intents[0])
      if (intents.size > 1) send(run, intents.drop(1))
    }
  }

  private fun stop() = super.cancelDiscovery()
}

/**
 * Bluetooth set-up for printer tests and runs: permissions, an enabled adapter, bonded printers. A run's printers
 * need `@Config(shadows = [ShadowSppDevice::class, ShadowSppAdapter::class])`.
 */
object SppPrinters {
  val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

  /** The printers of the run: discovery finds those still switched on. */
  var printers: List<String> = emptyList()
    private set

  /**
   * For the run: Bluetooth on, a printer named "Printer-<last 4 hex>" at each address, bonded at [addresses], not yet
   * paired at [unpaired] (a scan finds it, createBond pairs it). The app asks for its permissions.
   */
  fun forRun(addresses: List<String>, unpaired: List<String> = emptyList()) {
    shadowOf(adapter).setEnabled(true)
    val bonded = addresses.map { it.trim().uppercase() }.filter { it.isNotEmpty() }
    printers = bonded + unpaired.map { it.trim().uppercase() }.filter { it.isNotEmpty() && it !in bonded }
    for (address in printers) {
      SppPrinterPeer.install(address)
      device(address, "Printer-" + address.takeLast(5).replace(":", ""), bonded = address in bonded)
    }
  }

  /** What the printer at [address] has received: hex, 32 bytes a line, then its TSPL commands as text. */
  fun received(address: String): String {
    val peer = SppPrinterPeer.at(address) ?: return "printer $address: none there"
    // the printer reads its link on its own thread: wait until the bytes stop coming
    var bytes = peer.received()
    do {
      val before = bytes.size
      Thread.sleep(50)
      bytes = peer.received()
    } while (bytes.size != before)
    val hex = bytes.toList().chunked(32).joinToString("") { line -> "\n  " + line.joinToString(" ") { "%02x".format(it) } }
    val tspl = tspl(bytes)
    return "printer ${address.uppercase()}: ${bytes.size} bytes$hex" + if (tspl.isEmpty()) "" else "\n  tspl:$tspl"
  }

  private val TSPL_LINE = Regex("(SIZE|GAP|BLINE|OFFSET|SPEED|DENSITY|DIRECTION|REFERENCE|SHIFT|CODEPAGE|CLS|FEED|BACKFEED|HOME|PRINT|SOUND|CUT|SET|BAR|BARCODE|BOX|CIRCLE|QRCODE|TEXT|BLOCK|REVERSE|ERASE|EOP)\\b[ -~]*\r\n")
  private val BITMAP = Regex("BITMAP \\d+,\\d+,(\\d+),(\\d+),\\d+,")

  /** The TSPL commands in [bytes], one a line; a BITMAP's data is given by its size. */
  private fun tspl(bytes: ByteArray): String {
    val s = String(bytes, Charsets.ISO_8859_1)
    val out = StringBuilder()
    var i = 0
    while (i < s.length) {
      // a command starts the stream or follows a line end or binary data
      val start = i == 0 || s[i - 1] !in ' '..'~'
      val bitmap = if (start) BITMAP.matchAt(s, i) else null
      val line = bitmap ?: if (start) TSPL_LINE.matchAt(s, i) else null
      if (line == null) { i++; continue }
      i = line.range.last + 1
      if (bitmap == null) out.append("\n    ").append(line.value.trimEnd())
      else {
        val size = bitmap.groupValues[1].toInt() * bitmap.groupValues[2].toInt()
        out.append("\n    ").append(line.value).append("<$size bytes>")
        i = minOf(s.length, i + size).let { if (s.startsWith("\r\n", it)) it + 2 else it }
      }
    }
    return out.toString()
  }

  fun grantAndEnable() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
      Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
      Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION
    )
    shadowOf(adapter).setEnabled(true)
  }

  /** A device as discovery reports it: name, class "imaging" (0x0680), bond state. */
  fun device(address: String, name: String, bonded: Boolean): BluetoothDevice {
    val device = adapter.getRemoteDevice(address)
    val shadow: ShadowBluetoothDevice = Shadow.extract(device)
    shadow.setName(name)
    shadow.setBondState(if (bonded) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
    shadow.setBluetoothClass(Shadow.newInstance(BluetoothClass::class.java, arrayOf(Int::class.javaPrimitiveType), arrayOf(0x0680)))
    if (bonded) shadowOf(adapter).setBondedDevices(adapter.bondedDevices + device)
    return device
  }
}
