/*
 * Gives React Native JavaScript control of a Bluetooth printer: switching the adapter on and off,
 * scanning, pairing, connecting, and sending raw bytes or HTML for A4 printing. Each @ReactMethod
 * except disconnect, unpair, printEscPos and printA4 first goes through requestPermission, whose
 * callback does the work. The callback either settles the JS promise at once or parks it in
 * promiseMap under an operation key. Later Android callbacks settle parked promises:
 * discoverReceiver for scan results and disconnects, boundDeviceReceiver for pairing,
 * onActivityResult for the enable dialog, and mHandler for printer status. mDevice and myPrinter
 * hold the single selected device and its session, and the two device lists hold scan results that
 * go to JS as JSON strings.
 */
package com.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.printer.sdk.PrinterInstance
import com.quatavio.base.ext.toJson
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.utils.PermissionManger
import pub.devrel.easypermissions.EasyPermissions
import java.lang.reflect.InvocationTargetException
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registered with React Native as "Printer" (see getName), and also listens for activity results
 * so the system enable-Bluetooth dialog can settle the promise that opened it.
 */
class PrinterModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), ActivityEventListener {
    companion object {
        /**
         * Event names sent through emitRNEvent; every payload is a JSON string built with toJson,
         * or an empty string for EVENT_BLUETOOTH_NOT_SUPPORT.
         */
        const val EVENT_DEVICE_ALREADY_PAIRED = "EVENT_DEVICE_ALREADY_PAIRED"
        const val EVENT_DEVICE_DISCOVER_DONE = "EVENT_DEVICE_DISCOVER_DONE"
        const val EVENT_DEVICE_FOUND_PAIRED = "EVENT_DEVICE_FOUND_PAIRED"
        const val EVENT_DEVICE_FOUND = "EVENT_DEVICE_FOUND"
        const val EVENT_CONNECTED = "EVENT_CONNECTED"
        const val EVENT_DEVICE_DISCONNECT = "EVENT_DEVICE_DISCONNECT"
        const val EVENT_UNABLE_CONNECT = "EVENT_UNABLE_CONNECT"
        const val EVENT_CONNECTION_LOST = "EVENT_CONNECTION_LOST"
        const val EVENT_BOND_NONE = "EVENT_BOND_NONE"
        const val EVENT_BLUETOOTH_NOT_SUPPORT = "EVENT_BLUETOOTH_NOT_SUPPORT"
        /**
         * Extras key that onActivityResult reads to get the device address from a
         * REQUEST_CONNECT_DEVICE result.
         */
        var EXTRA_DEVICE_ADDRESS = "device_address"
        /**
         * Request codes passed to startActivityForResult and matched in onActivityResult; only
         * REQUEST_ENABLE_BT is started in this class.
         */
        private const val REQUEST_CONNECT_DEVICE = 1
        private const val REQUEST_ENABLE_BT = 2
        private const val TAG = "BluetoothManager"
        /**
         * Code under which the permission listener is registered and the permission request is
         * made, so grant and denial reach the listener added in requestPermission.
         */
        private const val BLUETOOTH_PERMISSION_CODE = 130

        /**
         * Pending JS promises, keyed by operation, in the companion object and synchronized
         * because receivers, the handler and bridge calls all touch it. Each key holds at most one
         * promise, so a second call of the same kind overwrites the first. The CONNECT entry is
         * read but never removed, so handler messages settle whatever connect promise was stored
         * last.
         */
        private val promiseMap: MutableMap<String, Promise> =
            Collections.synchronizedMap(HashMap<String, Promise>())
        private const val PROMISE_CONNECT = "CONNECT"
        private const val PROMISE_SCAN = "SCAN"
        private const val PROMISE_ENABLE_BT = "ENABLE_BT"
        const val PROMISE_DISCONNECT = "PROMISE_DISCONNECT"
    }

    /**
     * Printer session for mDevice, created in connect with mHandler so status messages come back
     * to this module; replaced on every connect.
     */
    var myPrinter: PrinterInstance?=null
    /**
     * Bonded devices seen during the current scan or enable call, each a map with name, address,
     * deviceClass and majorDeviceClass. Both lists are copy-on-write, so toJson iterates a
     * snapshot while the receiver may still be adding.
     */
    private val pairedDeivce: MutableList<Map<String, String?>> = CopyOnWriteArrayList()
    private val foundDevice: MutableList<Map<String, String?>> = CopyOnWriteArrayList()
    private var mBluetoothAdapter: BluetoothAdapter? = null
    private var mDevice: BluetoothDevice? = null
    /**
     * Number of DISCOVERY_FINISHED broadcasts to ignore. scanDevices raises it before cancelling a
     * running discovery, so the finish caused by that cancel does not settle the new scan promise.
     */
    private val skippedDiscoveryFinishes = AtomicInteger(0)

    /**
     * Handles scan broadcasts and the ACL disconnect of the selected device. Found devices are
     * deduplicated by address into the paired or found list and announced one at a time, and the
     * finish broadcast settles the pending scan promise.
     */
    private val discoverReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.d(TAG, "on receive:$action")
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED == action) {
                // discovery start needs no handling
            } else if (BluetoothDevice.ACTION_FOUND == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                val deviceInfo: MutableMap<String, String?> = mutableMapOf()
                // bluetoothClass may be null, so a failure here is swallowed; the map keeps
                // whatever keys were already put, for example name and address only.
                try {
                    deviceInfo.put("name", device?.name)
                    deviceInfo.put("address", device?.address)
                    deviceInfo.put("deviceClass", "" + device!!.bluetoothClass.deviceClass)
                    deviceInfo.put("majorDeviceClass", "" + device.bluetoothClass.majorDeviceClass)
                } catch (e: Exception) {
                }
                // Bonded devices found during discovery join pairedDeivce, which scanDevices has
                // already filled from bondedDevices, so the address check usually suppresses a
                // second EVENT_DEVICE_FOUND_PAIRED.
                if (device!!.bondState == BluetoothDevice.BOND_BONDED) { //已配对
                    if (!objectFoundInPaired(deviceInfo)) {
                        pairedDeivce.add(deviceInfo)
                        emitRNEvent(EVENT_DEVICE_FOUND_PAIRED, toJson(deviceInfo))
                    }
                } else {
                    if (!objectFound(deviceInfo)) {
                        foundDevice.add(deviceInfo)
                        emitRNEvent(EVENT_DEVICE_FOUND, toJson(deviceInfo))
                    }
                }
            }
            // A finish broadcast arrives both when discovery ends on its own and when
            // cancelDiscovery stops it, which is why the skip counter is needed. Example: counter
            // 1, the cancel's finish drops it to 0 and returns; the next finish resolves the new
            // scan.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                if (skippedDiscoveryFinishes.get() > 0) {
                    skippedDiscoveryFinishes.decrementAndGet()
                    return
                }
                // Removing the promise makes the finish act once per scan: the event below is
                // emitted only when a scan promise was pending, so a finish with no scan in
                // progress emits nothing.
                var promise = promiseMap.remove(PROMISE_SCAN)
                if (promise != null) {
                    try {
                        val data: MutableMap<String, Any> = mutableMapOf()
                        data.put("paired", pairedDeivce)
                        data.put("found", foundDevice)
                        promise.resolve(toJson(data))
                    } catch (e: Exception) {
                    }
                    // The same paired and found lists go both to the promise and to JS listeners
                    // as EVENT_DEVICE_DISCOVER_DONE.
                    val data: MutableMap<String, Any> = mutableMapOf()
                    data.put("paired", pairedDeivce)
                    data.put("found", foundDevice)
                    emitRNEvent(EVENT_DEVICE_DISCOVER_DONE, toJson(data))
                }
            }
            // Only a disconnect of the currently selected device is acted on. The device itself is
            // posted as obj so the 103 handler emits a filled device map.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (device != null && myPrinter != null) {
                    if (device.equals(mDevice)) {
                        //关闭连接
                        Log.i(TAG, "ACTION_ACL_DISCONNECTED=====")
                        myPrinter!!.closeConnection()
                        //提醒断开接接 (103 = connection closed)
                        val closeMsg = mHandler.obtainMessage(103)
                        closeMsg.obj = mDevice
                        closeMsg.sendToTarget()
                    }
                }
            }
        }
    }

    /**
     * Exposes eight of the event names to JavaScript as module constants with identical keys and
     * values; EVENT_DEVICE_DISCONNECT and EVENT_BOND_NONE are not in the map.
     */
    override fun getConstants(): MutableMap<String, Any> {
        val constants: MutableMap<String, Any> = HashMap()
        constants.put(EVENT_DEVICE_ALREADY_PAIRED, EVENT_DEVICE_ALREADY_PAIRED)
        constants.put(EVENT_DEVICE_DISCOVER_DONE, EVENT_DEVICE_DISCOVER_DONE)
        constants.put(EVENT_DEVICE_FOUND, EVENT_DEVICE_FOUND)
        constants.put(EVENT_CONNECTION_LOST, EVENT_CONNECTION_LOST)
        constants.put(EVENT_UNABLE_CONNECT, EVENT_UNABLE_CONNECT)
        constants.put(EVENT_CONNECTED, EVENT_CONNECTED)
        constants.put(EVENT_BLUETOOTH_NOT_SUPPORT, EVENT_BLUETOOTH_NOT_SUPPORT)
        constants.put(EVENT_DEVICE_FOUND_PAIRED, EVENT_DEVICE_FOUND_PAIRED)
        return constants
    }

    /**
     * Fetches the default adapter once and caches it. While it stays null, every read emits
     * EVENT_BLUETOOTH_NOT_SUPPORT again, so callers that read it twice emit twice.
     */
    private val bluetoothAdapter: BluetoothAdapter?
        get()
        {
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            }
            if (mBluetoothAdapter == null) {
                emitRNEvent(EVENT_BLUETOOTH_NOT_SUPPORT, "")
            }
            return mBluetoothAdapter
        }

    /**
     * Listeners are attached at construction and detached in onCatalystInstanceDestroy; the
     * discovery receiver is therefore active for the whole module lifetime, not only during scans.
     */
    init {
        reactContext.addActivityEventListener(this)
        val filter = IntentFilter()
        //注册广播
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        reactContext.registerReceiver(discoverReceiver, filter)
    }

    /**
     * If Bluetooth is off, opens the system enable dialog and leaves the promise for
     * onActivityResult. If it is on, resolves right away with the bonded devices as a JSON array.
     */
    @ReactMethod
    fun enableBluetooth(promise: Promise) {
        Log.i(TAG, "enableBluetooth: ")
        requestPermission(promise, callback = {
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.reject(EVENT_BLUETOOTH_NOT_SUPPORT)
            } else {
                if (!adapter.isEnabled) {
                    val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    // Stored before the activity starts so onActivityResult can find it under
                    // REQUEST_ENABLE_BT.
                    promiseMap[PROMISE_ENABLE_BT] = promise
                    KtxActivityManger.firstActivity!!.startActivityForResult(
                        enableBtIntent, REQUEST_ENABLE_BT
                    )
                } else {
                    //更新蓝牙列表
                    pairedDeivce.clear()
                    // Refills the shared pairedDeivce list, so a scan in progress sees its paired
                    // list replaced; devices whose class lookup throws are left out.
                    val pairedDevices = adapter.bondedDevices
                    for (device in pairedDevices) {
                        try {
                            val deviceInfo: MutableMap<String, String?> = mutableMapOf()
                            deviceInfo.put("name", device.name)
                            deviceInfo.put("address", device.address)
                            deviceInfo.put("deviceClass", "" + device.bluetoothClass.deviceClass)
                            deviceInfo.put(
                                "majorDeviceClass",
                                "" + device.bluetoothClass.majorDeviceClass
                            )
                            pairedDeivce.add(deviceInfo)
                        } catch (e: Exception) {
                        }
                    }
                    Log.d(TAG, "ble Enabled")
                    promise.resolve(toJson(pairedDeivce))
                }
            }
        })
    }

    /**
     * Resolves true when there is no adapter or it is already off; otherwise resolves with the
     * boolean returned by adapter.disable().
     */
    @ReactMethod
    fun disableBluetooth(promise: Promise) {
        Log.i(TAG, "disableBluetooth: ")
        requestPermission(promise, callback = {
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.resolve(true)
            } else {
                promise.resolve(if (adapter.isEnabled) adapter.disable() else true)
            }
        })
    }

    /**
     * Resolves false when no adapter exists, never rejecting for that case.
     */
    @ReactMethod
    fun isBluetoothEnabled(promise: Promise) {
        Log.i(TAG, "isBluetoothEnabled: ")
        requestPermission(promise, callback = {
            val adapter = bluetoothAdapter
            promise.resolve(if (adapter == null) false else adapter.isEnabled)
        })
    }

    /**
     * Starts a discovery and resolves when discoverReceiver sees its finish broadcast, with both
     * lists as JSON. Before starting, it settles any earlier scan promise with the old lists,
     * clears both lists, and emits the bonded devices as EVENT_DEVICE_ALREADY_PAIRED.
     */
    @ReactMethod
    fun scanDevices(promise: Promise) {
        Log.i(TAG, "scanDevices: ")
        requestPermission(promise, callback = {
            val adapter = bluetoothAdapter
            if (adapter == null) {
                promise.reject(EVENT_BLUETOOTH_NOT_SUPPORT)
            } else {
                if (bluetoothAdapter!!.isDiscovering) {
                    skippedDiscoveryFinishes.incrementAndGet()
                    cancelDisCovery()
                    // The earlier promise is resolved here rather than by the finish broadcast,
                    // because the raised counter makes the receiver skip that broadcast.
                    val earlier = promiseMap.remove(PROMISE_SCAN)
                    if (earlier != null) {
                        val data: MutableMap<String, Any> = mutableMapOf()
                        data.put("paired", pairedDeivce)
                        data.put("found", foundDevice)
                        earlier.resolve(toJson(data))
                    }
                }
                //每次搜索前，先清空历史队列
                pairedDeivce.clear()
                foundDevice.clear()
                //读出手机上的已配对设备，加入到集合pairedDeivce中
                val pairedDevices = adapter.bondedDevices
                for (device in pairedDevices) {
                    try {
                        val deviceInfo: MutableMap<String, String?> = mutableMapOf()
                        deviceInfo.put("name", device.name)
                        deviceInfo.put("address", device.address)
                        deviceInfo.put("deviceClass", "" + device.bluetoothClass.deviceClass)
                        deviceInfo.put(
                            "majorDeviceClass",
                            "" + device.bluetoothClass.majorDeviceClass
                        )
                        pairedDeivce.add(deviceInfo)
                    } catch (e: Exception) {
                    }
                }
                // JS gets the paired list at once; bonded devices found later during discovery are
                // only announced if their address is new.
                emitRNEvent(EVENT_DEVICE_ALREADY_PAIRED, toJson(pairedDeivce))
                //开始搜索设备
                val startSuccess = adapter.startDiscovery()
                // When startDiscovery returns false the promise is rejected and never stored, so
                // no later finish broadcast can resolve it.
                if (!startSuccess) {
                    promise.reject("NOT_STARTED")
                    cancelDisCovery()
                } else {
                    // Stored only after discovery has started; discoverReceiver removes and
                    // resolves it on the finish broadcast.
                    promiseMap[PROMISE_SCAN] = promise
                }
            }
        })
    }

    /**
     * Cancels discovery and resolves with the lists gathered so far. If a scan promise is pending,
     * the cancel's finish broadcast also resolves it with the same lists.
     */
    @ReactMethod
    fun stopScanDevices(promise: Promise) {
        requestPermission(promise, callback = {
            cancelDisCovery()
            try {
                val data: MutableMap<String, Any> = mutableMapOf()
                data.put("paired", pairedDeivce)
                data.put("found", foundDevice)
                promise.resolve(toJson(data))
            } catch (e: Exception) {
            }
        })
    }

    /**
     * Selects the device at address, opens a fresh printer session, then pairs first if the device
     * is not bonded, or connects directly. The promise is only parked here; mHandler resolves it
     * on status 101 and rejects it on 102 or 104, and the pairing path rejects it when bonding
     * fails.
     */
    @ReactMethod
    fun connect(address: String?, promise: Promise) {
        Log.i(TAG, "connect: $address")
        requestPermission(promise, callback = {
            try {
                val adapter = bluetoothAdapter
                if (adapter == null || !adapter.isEnabled) {
                    promise.reject("BT NOT ENABLED")
                    return@requestPermission
                }
                // getRemoteDevice throws IllegalArgumentException for a malformed address; the
                // catch below rejects the promise with that message.
                mDevice = adapter.getRemoteDevice(address)
                promiseMap[PROMISE_CONNECT] = promise
                // The previous session is closed before being replaced so only one connection is
                // held at a time.
                if (myPrinter !=null) {
                    myPrinter!!.closeConnection()
                }
                // mHandler is handed to the SDK instance, which is how connection status reaches
                // the handler and the connect promise.
                myPrinter = PrinterInstance.getPrinterInstance(
                    mDevice,mHandler
                )
                if (mDevice == null) {
                    promise.reject("连接失败")
                    return@requestPermission
                }
                // BOND_NONE starts pairing and defers the connection to boundDeviceReceiver;
                // BOND_BONDING or BOND_BONDED go straight to the connect thread.
                if (mDevice!!.bondState == BluetoothDevice.BOND_NONE) { //未配对=====》未配对则先配对
                    //执行配对操作, 后执行连接操作
                    PairOrConnect(true)
                } else {
                    //已配对则直接连接
                    PairOrConnect(false)
                }
            } catch (e: Exception) {
                Log.e(TAG, e.message!!)
                promise.reject(e.message)
            }
        })
    }

    //先判断远程设备是否配对。我们可以直接用BluetoothDevice的实例获取BouldState来得到它的配对情况。
    // 如果结果为BouldState.BOND_NONE，那么就代表尚未没配对，这种情况下调用device.createBound()方法即可实现配对
    private fun PairOrConnect(isPairing: Boolean) {
        //其中值得注意的是在没有配对的情况下，开启线程连接的时机是在配对过后，
        // 即在通过Broadcast监听到BluetoothDevice.ACTION_BOND_STATE_CHANGE的消息后，再进行连接。
        if (isPairing) {
            // The bond receiver is registered before createBond is called so no bond state change
            // can arrive unobserved.
            val filter = IntentFilter()
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            reactContext.registerReceiver(boundDeviceReceiver, filter)
            //发起配对
            var returnValue = false
            try {
                // createBond is invoked reflectively. Any reflection failure is logged and leaves
                // returnValue false; then the bond receiver is unregistered and the connect
                // promise is rejected.
                val createBondMethod = BluetoothDevice::class.java.getMethod("createBond")
                returnValue = createBondMethod.invoke(mDevice) as Boolean
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                Log.e(TAG, "IllegalAccessException: " + e.message)
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                Log.e(TAG, "IllegalArgumentException: " + e.message)
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
                Log.e(TAG, "InvocationTargetException: " + e.message)
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                Log.e(TAG, "NoSuchMethodException: " + e.message)
            }
            Log.i(TAG, "createBond is success? : $returnValue")
            // When createBond returned false no broadcast will finish the flow, so the receiver is
            // removed here and the connect promise rejected.
            if (!returnValue) {
                reactContext.unregisterReceiver(boundDeviceReceiver)
                promiseMap[PROMISE_CONNECT]?.reject("配对失败")
            }
        } else
            connectThread().start()
    }

    //创建广播接收器来监听配对动作
    private val boundDeviceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Reacts only to bond changes of the selected device: BOND_NONE ends pairing with a
        // rejection, BOND_BONDED starts the connection, and BOND_BONDING is only logged. Both
        // final states unregister this receiver, so each pairing attempt gets one outcome.
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.i(TAG, "onReceive: boundDeviceReceiver$action")
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                val boundDevice = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return
                // Bond broadcasts from other devices are ignored, so a pairing of some unrelated
                // device cannot settle this connect promise.
                if (mDevice?.address != boundDevice.address) {
                    return
                }
                when (boundDevice.bondState) {
                    BluetoothDevice.BOND_NONE -> {
                        //因为接受BOND_STATE_CHANGE消息的时候，任何state改变都会触发消息，所以要过滤出我们要的BOND_NONE
                        Log.i(TAG, "执行顺序----4")
                        reactContext.unregisterReceiver(this)
                        Log.i(TAG, "bound cancel")
                        val promise = promiseMap[PROMISE_CONNECT]
                        promise?.reject("配对失败")
                    }
                    BluetoothDevice.BOND_BONDING -> Log.i(TAG, "bounding......")
                    BluetoothDevice.BOND_BONDED -> {
                        Log.i(TAG, "bound success")
                        reactContext.unregisterReceiver(this) //成功配对过后，取消注册广播
                        // The connect thread runs only while a printer session exists; without one
                        // the promise stays pending.
                        if (myPrinter != null) {
                            connectThread().start()
                        }
                    }
                }
            }
        }
    }

    /**
     * Does not require permissions and always resolves "success"; the address argument is only
     * logged. Clearing mDevice makes getConnectedDevices reject afterwards.
     */
    @ReactMethod
    fun disconnect(address: String?, promise: Promise) {
        Log.i(TAG, "disconnect: $address")
        myPrinter?.closeConnection()
        mDevice = null
        promise.resolve("success")
    }

    /**
     * Resolves with the name of the selected device, which is set as soon as connect starts,
     * before any connection succeeds; rejects with an empty message when none is selected.
     */
    @ReactMethod
    fun getConnectedDevices(promise: Promise) {
        Log.i(TAG, "getConnectedDevices: ")
        requestPermission(promise, callback = {
            try {
                if (mDevice != null) {
                    promise.resolve(mDevice!!.name)
                } else promise.reject("")
            } catch (ex: Exception) {
                Log.e(TAG, ex.message!!)
                promise.reject(ex.message)
            }
        })
    }

    /**
     * Requires an enabled adapter, and resolves with the address it was given once unpairDevice
     * returns.
     */
    @ReactMethod
    fun unpair(address: String?, promise: Promise) {
        Log.i(TAG, "unpair: ")
        val adapter = bluetoothAdapter
        if (adapter == null || !adapter.isEnabled) {
            promise.reject("BT NOT ENABLED")
            return
        }
        val device = adapter.getRemoteDevice(address)
        unpairDevice(device)
        promise.resolve(address)
    }

    private fun unpairDevice(device: BluetoothDevice) {
        Log.i(TAG, "unpairDevice: ")
        try {
            // only looks up the adapter; the bond itself is left in place
            bluetoothAdapter
        } catch (ex: Exception) {
            Log.e(TAG, ex.message!!)
        }
    }

    /**
     * Expects decimal byte values separated by commas. Each value is trimmed, parsed as an int and
     * narrowed to a byte, so "27, 64" becomes 0x1B 0x40, and 200 becomes -56 because only the low
     * eight bits are kept. A value that is not a number rejects the promise before anything is
     * sent.
     */
    @ReactMethod
    fun printEscPos(data: String, promise: Promise) {
        Log.i(TAG, "printEscPos: ")
        try {
            val values = data.split(",".toRegex()).toTypedArray()
            val dataToPrint = ByteArray(values.size)
            for (i in values.indices) {
                dataToPrint[i] = Integer.valueOf(values[i].trim()).toByte()
            }
            // With no printer session the send is skipped and the promise still resolves.
            myPrinter?.sendBytesData(dataToPrint)
            promise.resolve("")
        } catch (ex: Exception) {
            promise.reject(ex)
        }
    }

    /**
     * Hands the HTML to A4Print.printHtml; its boolean callback resolves the promise on true and
     * rejects on false.
     */
    @ReactMethod
    fun printA4(html: String, promise: Promise) {
        Log.i(TAG, "printA4: ")
        A4Print.printHtml(html, {
            if (it) {
                promise.resolve("")
            } else {
                promise.reject("打印失败")
            }
        })
    }

    /**
     * Cancels only while discovering, and swallows any failure. A successful cancel makes Android
     * send DISCOVERY_FINISHED, which discoverReceiver handles like a normal finish unless the skip
     * counter is set.
     */
    private fun cancelDisCovery() {
        try {
            val adapter = bluetoothAdapter
            if (adapter != null && adapter.isDiscovering) {
                adapter.cancelDiscovery()
            }
            Log.d(TAG, "Discover canceled")
        } catch (e: Exception) {
        }
    }

    /**
     * Reading bluetoothAdapter here emits EVENT_BLUETOOTH_NOT_SUPPORT again if none exists.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult $resultCode")
        val mBluetoothAdapter = bluetoothAdapter
        when (requestCode) {
            // Reuses the parked connect promise and re-enters connect with the chosen address. The
            // address must pass checkBluetoothAddress, which expects the colon form with
            // upper-case hex, such as 00:11:22:AA:BB:CC.
            REQUEST_CONNECT_DEVICE -> if (resultCode == Activity.RESULT_OK) {
                val info = data?.extras
                val address = info!!.getString(EXTRA_DEVICE_ADDRESS)
                //连接蓝牙设备
                if (mBluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(address)) {
                    val promise = promiseMap[PROMISE_CONNECT]
                    connect(address, promise!!)
                }
            }
            REQUEST_ENABLE_BT -> {
                // Removed whatever the result, so a later dialog result cannot settle the same
                // promise twice. On RESULT_OK it resolves with a new list of bonded devices;
                // pairedDeivce is not updated on this path.
                val promise = promiseMap.remove(PROMISE_ENABLE_BT)
                if (resultCode == Activity.RESULT_OK && promise != null) {
                    if (mBluetoothAdapter != null) {
                        val pairedDevices = mBluetoothAdapter.bondedDevices
                        val devices: MutableList<Map<String, String?>> = ArrayList()
                        for (device in pairedDevices) {
                            try {
                                val deviceInfo: MutableMap<String, String?> = mutableMapOf()
                                deviceInfo.put("name", device?.name)
                                deviceInfo.put("address", device?.address)
                                deviceInfo.put("deviceClass", "" + device!!.bluetoothClass.deviceClass)
                                deviceInfo.put("majorDeviceClass", "" + device.bluetoothClass.majorDeviceClass)
                                devices.add(deviceInfo)
                            } catch (e: Exception) {
                            }
                        }
                        promise.resolve(toJson(devices))
                    } else {
                        promise.resolve(null)
                    }
                } else {
                    //用户没有给予打开蓝牙的权限
                    Log.d(TAG, "BT not enabled")
                    promise?.reject("ERR", Exception("BT NOT ENABLED"))
                }
            }
        }
    }

    /**
     * Required by ActivityEventListener; new intents carry nothing this module uses.
     */
    override fun onNewIntent(intent: Intent) {}
    /**
     * Linear scan of foundDevice comparing addresses case-insensitively, so "aa:bb:cc:dd:ee:ff"
     * matches "AA:BB:CC:DD:EE:FF". Kotlin's nullable equals treats two null addresses as equal.
     */
    private fun objectFound(deviceInfo: Map<String, String?>): Boolean {
        if (foundDevice.size > 0) {
            for (i in foundDevice.indices) {
                try {
                    if (deviceInfo["address"].equals(foundDevice[i]["address"], ignoreCase = true)) {
                        return true
                    }
                } catch (e: Exception) {
                }
            }
        }
        return false
    }

    /**
     * Same address check as objectFound, against pairedDeivce instead.
     */
    private fun objectFoundInPaired(deviceInfo: Map<String, String?>): Boolean {
        if (pairedDeivce.size > 0) {
            for (i in pairedDeivce.indices) {
                try {
                    if (deviceInfo["address"].equals(pairedDeivce[i]["address"], ignoreCase = true)) {
                        return true
                    }
                } catch (e: Exception) {
                }
            }
        }
        return false
    }

    /**
     * The key under which JavaScript finds this module among the native modules.
     */
    override fun getName(): String {
        return "Printer"
    }

    /**
     * Undoes the registrations made in init and closes any open printer session.
     */
    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
        reactContext.unregisterReceiver(discoverReceiver)
        reactContext.removeActivityEventListener(this)
        myPrinter?.closeConnection()
        // The bond receiver is registered only during pairing, so unregistering it can throw
        // IllegalArgumentException, which is ignored.
        try {
            reactContext.unregisterReceiver(boundDeviceReceiver)
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * Sends a named event with a string payload to the JS device event emitter.
     */
    private fun emitRNEvent(eventName: String, params: String) {
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(eventName, params)
    }

    /**
     * Picks the permission set by API level: 31 and above needs the newer Bluetooth runtime
     * permissions, while older levels need BLUETOOTH plus fine location, which discovery requires
     * there. The listener is registered before the check, so a grant or denial that arrives
     * asynchronously still reaches it.
     */
    private fun requestPermission(promise: Promise, callback: () -> Unit) {
        Log.i(TAG, "requestPermission: " + Build.VERSION.SDK_INT)
        val permissions = if (Build.VERSION.SDK_INT >= 31) {
            arrayOf(
                "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_SCAN",
                "android.permission.BLUETOOTH_CONNECT"
            )
        } else {
            arrayOf("android.permission.BLUETOOTH", "android.permission.ACCESS_FINE_LOCATION")
        }
        // On denial the promise is rejected with the denied permissions in the message, and
        // callback is never run.
        PermissionManger.addPermissionListener(
            BLUETOOTH_PERMISSION_CODE,
            object : PermissionManger.PermissionListener {
                override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                    Log.i(TAG, "onPermissionsGranted: ")
                    callback()
                }

                override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                    Log.i(TAG, "onPermissionsDenied: $perms")
                    promise.reject("onPermissionsDenied", perms.toString())
                }
            })
        val currentActivity = KtxActivityManger.currentActivity!!
        // With permissions already held the callback runs synchronously. Otherwise it runs only
        // from onPermissionsGranted; on denial it never runs and the promise is rejected.
        if (EasyPermissions.hasPermissions(currentActivity, *permissions)) {
            callback()
            return
        }
        PermissionManger.requestPermission(BLUETOOTH_PERMISSION_CODE, permissions, "蓝牙")
    }

    private fun closeport() {}
    /**
     * Runs on the main looper, so connection status from the SDK is handled on the main thread.
     * 101 resolves the connect promise, 102 and 104 reject it, and 103 announces a lost connection
     * and clears mDevice.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Codes not listed here are ignored.
            when (msg.what) {
                102 -> {
                    //连接外接失败
                    Log.i(TAG, "handleMessage: FAILED")
                    promiseMap[PROMISE_CONNECT]?.reject("failed")
                }
                101 -> {
                    //连接成功
                    Log.i(TAG, "handleMessage: success")
                    promiseMap[PROMISE_CONNECT]?.resolve("success")
                }
                104 -> {
                    //未找到设备
                    Log.i(TAG, "handleMessage: NODEVICE")
                    promiseMap[PROMISE_CONNECT]?.reject("nodevice")
                }
                103 -> {
                    //连接已关闭
                    Log.i(TAG, "handleMessage: CLOSED" + (msg.obj != null))
                    // obj is non-null only when the ACL-disconnect branch posted it with the
                    // device. Then the lost event carries the device details; otherwise it
                    // carries an empty map. Both paths clear mDevice.
                    if (msg.obj != null) {
                        val deviceInfo: MutableMap<String, String?> = mutableMapOf()
                        deviceInfo.put("name", mDevice?.name)
                        deviceInfo.put("address", mDevice?.address)
                        deviceInfo.put("deviceClass", "" + mDevice?.bluetoothClass?.deviceClass)
                        deviceInfo.put("majorDeviceClass", "" + mDevice?.bluetoothClass?.majorDeviceClass)
                        emitRNEvent(EVENT_CONNECTION_LOST, toJson(deviceInfo))
                        mDevice = null
                    } else {
                        emitRNEvent(EVENT_CONNECTION_LOST, toJson(mutableMapOf<String, String>()))
                        mDevice = null
                    }
                }
            }
        }
    }

    /**
     * Opens the printer connection off the main thread. The return value is only logged; the JS
     * promise is settled solely through mHandler messages.
     */
    inner class connectThread : Thread(){
    public override fun run() {
        if (myPrinter != null) {
            try {
                // Exceptions from openConnection are printed and swallowed, so a throw here leaves
                // the connect promise pending unless a handler message follows.
                Log.i(TAG, "connectThread--run: ${myPrinter?.openConnection()}")
            }catch (e:Exception){e.printStackTrace()}
        }
    }
}
}
