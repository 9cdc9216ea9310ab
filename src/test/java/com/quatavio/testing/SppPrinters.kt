package com.quatavio.testing

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import devices.printer.SppPrinterPeer
import java.io.IOException
import java.util.UUID
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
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
}

/** Bluetooth set-up for printer tests: permissions, an enabled adapter, bonded printers. */
object SppPrinters {
  val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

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
