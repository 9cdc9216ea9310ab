/*
 * Bridges a React Native JavaScript layer to a Bluetooth printer: it requests runtime permissions,
 * lists bonded and discovered devices, pairs and connects through a PrinterInstance, and sends
 * print payloads in timed chunks. Bridge calls that finish later park their Promise in the shared
 * promiseMap under an operation key. A broadcast receiver, the activity-result callback or the
 * main-looper handler then settles it. Scan state lives in pairedDevices and foundDevices:
 * scanDevices and enableBluetooth rebuild them, and the discovery receiver adds to them. connect
 * sets mDevice and myPrinter, while disconnect or a connection-lost message clears mDevice; print
 * jobs run as coroutines through safeSendBytesData.
 */
package com.quatavio.modules.printer

import android.annotation.SuppressLint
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
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.printer.sdk.PrinterInstance
import com.quatavio.NativePrinterModuleSpec
import com.quatavio.base.ext.toJson
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.context.DispatcherTaskScope
import com.quatavio.context.PermissionAction
import com.quatavio.utils.ReactEventUtil
import io.sentry.android.core.SentryLogcatAdapter
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

/**
 * The init block registers the activity listener and the discovery receiver, and invalidate
 * removes both, so each module instance holds one registration of each for its lifetime.
 */
class NativePrinterModule(private val reactContext: ReactApplicationContext) :
    NativePrinterModuleSpec(reactContext),
    ActivityEventListener {
    

    private fun closeport() {
    }

    companion object {
        private const val TAG = "BluetoothManager"
        private const val REQUEST_CONNECT_DEVICE = 1
        private const val REQUEST_ENABLE_BT = 2
        /**
         * Key read from the result Intent extras when a REQUEST_CONNECT_DEVICE activity returns;
         * it is a var, so other code can change the key at runtime.
         */
        var EXTRA_DEVICE_ADDRESS = "device_address"

        const val EVENT_DEVICE_ALREADY_PAIRED = "EVENT_DEVICE_ALREADY_PAIRED"
        const val EVENT_DEVICE_DISCOVER_DONE = "EVENT_DEVICE_DISCOVER_DONE"
        const val EVENT_DEVICE_FOUND = "EVENT_DEVICE_FOUND"
        const val EVENT_DEVICE_FOUND_PAIRED = "EVENT_DEVICE_FOUND_PAIRED"
        const val EVENT_CONNECTION_LOST = "EVENT_CONNECTION_LOST"
        const val EVENT_UNABLE_CONNECT = "EVENT_UNABLE_CONNECT"
        const val EVENT_CONNECTED = "EVENT_CONNECTED"
        const val EVENT_BOND_NONE = "EVENT_BOND_NONE"
        const val EVENT_BLUETOOTH_NOT_SUPPORT = "EVENT_BLUETOOTH_NOT_SUPPORT"
        const val EVENT_DEVICE_DISCONNECT = "EVENT_DEVICE_DISCONNECT"

        /**
         * One shared Gson for parseDataToByteArrays; parsing into Map<String, Any> makes Gson
         * return JSON numbers as Double, which toByteArrayFromList handles through its Number
         * branch.
         */
        private val GSON_INSTANCE = Gson()
        const val PROMISE_DISCONNECT = "PROMISE_DISCONNECT"
        private const val PROMISE_ENABLE_BT = "ENABLE_BT"
        private const val BLUETOOTH_PERMISSION_CODE = 130
        private const val PROMISE_SCAN = "SCAN"
        private const val PROMISE_CONNECT = "CONNECT"
        /**
         * Pending promises keyed by PROMISE_SCAN, PROMISE_CONNECT and PROMISE_ENABLE_BT. The map
         * sits in the companion, so all module instances share it. The synchronized wrapper covers
         * each single get, put and remove made from the bridge thread and the main looper.
         */
        private val promiseMap: MutableMap<String, Promise> = Collections.synchronizedMap(HashMap())

    }

    /**
     * Current printer session; connect closes the previous one before replacing it, and the ACL
     * receiver, disconnect and invalidate also close it.
     */
    var myPrinter: PrinterInstance? = null
    
    private fun emitRNEvent(event: String, data: String) {
        ReactEventUtil.sendEvent(reactApplicationContext, event, data)
    }
    /**
     * Target device of connect and pairing; boundDeviceReceiver and the ACL receiver act only on
     * broadcasts for this device, and handler message 103 reads its details before clearing it.
     */
    private var mDevice: BluetoothDevice? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null
    /**
     * Copy-on-write lists, so the discovery receiver can append while scan results are serialized
     * or iterated elsewhere; each entry maps name, address, deviceClass and majorDeviceClass to
     * strings.
     */
    private var pairedDevices: MutableList<Map<String, String?>> = CopyOnWriteArrayList()
    private var foundDevices: MutableList<Map<String, String?>> = CopyOnWriteArrayList()
    /** Finishes still to come of discoveries that scanDevices cancelled; they settle no scan. */
    private val skippedDiscoveryFinishes = AtomicInteger(0)

    /**
     * Caches the default adapter on first use. While it stays null, every call emits
     * EVENT_BLUETOOTH_NOT_SUPPORT again. Callers that also reject on null therefore report the
     * missing adapter twice: once as an event and once through the promise.
     */
    private fun getBluetoothAdapter(): BluetoothAdapter? {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        }
        if (mBluetoothAdapter == null) {
            emitRNEvent(EVENT_BLUETOOTH_NOT_SUPPORT, "")
        }
        return mBluetoothAdapter
    }

    

    /**
     * Picks the permission set by API level: level 31 and up asks for advertise, scan and connect,
     * while older levels ask for the legacy BLUETOOTH permission plus fine location. The callback
     * is handed to PermissionAction.run with request code 130, so every bridge method that wraps
     * its work here runs only when that helper invokes it.
     */
    private fun requestPermission(callback: () -> Unit) {
        // 检查 Android 版本，选择需要的权限
        val sdkInt = Build.VERSION.SDK_INT
        Log.i(TAG, "requestPermission: $sdkInt")
        val permList = if (sdkInt >= 31)
            arrayOf(
                android.Manifest.permission.BLUETOOTH_ADVERTISE,
                android.Manifest.permission.BLUETOOTH_SCAN,
                android.Manifest.permission.BLUETOOTH_CONNECT
            )
        else
            arrayOf(
                android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.ACCESS_FINE_LOCATION
            )
            
        PermissionAction.run(BLUETOOTH_PERMISSION_CODE, permList) {
            callback()
        }
    }
    /**
     * Registered in init for discovery started, device found, discovery finished and ACL
     * disconnected; unregistered in invalidate.
     */
    private val discoverReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            val device: BluetoothDevice?
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED == action) {
            }
            if (BluetoothDevice.ACTION_FOUND == action) {
                device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                if (device == null) return
                // Details are filled one by one inside the try, so a failure on bluetoothClass
                // still leaves name and address in the map that is then stored and emitted.
                val map = mutableMapOf<String, String?>()
                try {
                    map["name"] = device.name
                    map["address"] = device.address
                    map["deviceClass"] = device.bluetoothClass.deviceClass.toString()
                    map["majorDeviceClass"] = device.bluetoothClass.majorDeviceClass.toString()
                } catch (e: Exception) {
                    SentryLogcatAdapter.w(TAG, "printer operation failed", e)
                }
                // Bonded devices go to pairedDevices and others to foundDevices. The duplicate
                // check by address stops a device reported several times during one discovery from
                // being added or emitted twice.
                if (device.bondState != BluetoothDevice.BOND_BONDED) {
                    if (!objectFound(map)) {
                        foundDevices.add(map)
                        ReactEventUtil.sendEvent(reactContext, EVENT_DEVICE_FOUND, map.toJson())
                    }
                } else {
                    if (!objectFoundInPaired(map)) {
                        pairedDevices.add(map)
                        ReactEventUtil.sendEvent(reactContext, EVENT_DEVICE_FOUND_PAIRED, map.toJson())
                    }
                }
            }

            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                // The finish of a discovery that scanDevices cancelled belongs to the earlier scan.
                if (skippedDiscoveryFinishes.get() > 0) {
                    skippedDiscoveryFinishes.decrementAndGet()
                    return
                }
                // remove rather than get, so a second finished broadcast finds no promise and
                // neither resolves again nor emits another EVENT_DEVICE_DISCOVER_DONE. Example:
                // with the counter at 0 after a fresh scan, the finish resolves that scan's
                // promise with both lists and fires the done event.
                val promise = promiseMap.remove(PROMISE_SCAN)
                if (promise != null) {
                    try {
                        val map = mutableMapOf<String, Any?>()
                        map["paired"] = pairedDevices
                        map["found"] = foundDevices
                        promise.resolve(map.toJson())
                    } catch (e: Exception) {
                        SentryLogcatAdapter.w(TAG, "printer operation failed", e)
                    }
                    // Also emit event
                    val map = mutableMapOf<String, Any?>()
                    map["paired"] = pairedDevices
                    map["found"] = foundDevices
                    emitRNEvent(EVENT_DEVICE_DISCOVER_DONE, map.toJson())
                }
            }
            if (action == BluetoothDevice.ACTION_ACL_DISCONNECTED) {
                val disconnectedDevice: BluetoothDevice? =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                // BluetoothDevice compares by address, so this matches the connected target even
                // when the broadcast carries a different instance of it.
                if (disconnectedDevice != null && myPrinter != null && disconnectedDevice == mDevice) {
                    Log.i(TAG, "ACTION_ACL_DISCONNECTED=====")
                    try{
                        myPrinter?.closeConnection()
                    } catch (e: Exception) {
                        SentryLogcatAdapter.w(TAG, "closeConnection failed on ACL_DISCONNECTED", e)
                    }
                    // Message 103 goes through mHandler, so the CONNECTION_LOST event is emitted
                    // on the main looper. Passing the device as obj makes the handler include the
                    // device details.
                    val msg = mHandler.obtainMessage(103)
                    msg.obj = mDevice
                    msg.sendToTarget()
                }
            }
        }
    }
    /**
     * Cancels only a discovery that is in progress; adapter exceptions are logged and swallowed,
     * so callers continue with their own steps.
     */
    @SuppressLint("MissingPermission")
    private fun cancelDisCovery() {
        try {
            val root = getBluetoothAdapter()
            if (root != null && root.isDiscovering) {
                root.cancelDiscovery()
            }
        } catch (e: Exception) {
            SentryLogcatAdapter.w(TAG, "printer operation failed", e)
        }
    }

    /**
     * Runs on the main looper and is passed to PrinterInstance.getPrinterInstance in connect; it
     * also receives message 103 from the ACL receiver. Codes 101, 102 and 104 settle the stored
     * connect promise. They read it with get, so the entry remains in promiseMap until connect
     * stores the next one.
     */
    private val mHandler = @SuppressLint("HandlerLeak")
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                101 -> {
                    Log.i(TAG, "handleMessage: " + "success")
                    val promise = promiseMap[PROMISE_CONNECT]
                    if (promise != null) {
                        promise.resolve("success")
                    }
                }

                102 -> {
                    Log.i(TAG, "handleMessage: " + "FAILED")
                    val promise = promiseMap[PROMISE_CONNECT]
                    if (promise != null) {
                        promise.reject("failed")
                    }
                }

                104 -> {
                    Log.i(TAG, "handleMessage: " + "NODEVICE")
                    val promise = promiseMap[PROMISE_CONNECT]
                    if (promise != null) {
                        promise.reject("nodevice")
                    }
                }

                103 -> {
                    // With obj set, the payload is built from mDevice, not from obj. A null
                    // bluetoothClass yields the string "null", because toString is called on a
                    // nullable value. Both branches fire the event and clear mDevice, so
                    // getConnectedDevices rejects afterwards.
                    Log.i(TAG, "handleMessage: CLOSED" + (msg.obj != null))
                    val map = mutableMapOf<String, String?>()

                    if (msg.obj != null) {
                        map["name"] = mDevice?.name
                        map["address"] = mDevice?.address
                        map["deviceClass"] = mDevice?.bluetoothClass?.deviceClass.toString()
                        map["majorDeviceClass"] =
                            mDevice?.bluetoothClass?.majorDeviceClass.toString()
                        emitRNEvent(EVENT_CONNECTION_LOST, map.toJson())
                        mDevice = null
                    } else {
                        // Without obj the payload is an empty map.
                        emitRNEvent(EVENT_CONNECTION_LOST, map.toJson())
                        mDevice = null
                    }
                }
            }
        }

    }
    /**
     * isPair true registers boundDeviceReceiver and starts bonding through createBond, looked up
     * by reflection; that receiver opens the connection once the bond completes. isPair false runs
     * openConnection on a new connectThread, off the caller's thread.
     */
    @SuppressLint("MissingPermission")
    private fun PairOrConnect(isPair: Boolean) {
        if (isPair) {

            val filter = IntentFilter()
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED)

            reactContext.registerReceiver(boundDeviceReceiver, filter)

            // 使用BluetoothDevice对象的createBond()方法来创建配对
            var isSuccess: Boolean
            try {
                val createBond: Method =
                    BluetoothDevice::class.java.getMethod("createBond")
                val returnValue = createBond.invoke(mDevice) as Boolean

                // 记录配对结果（仅供参考，不直接作为配对是否成功的依据）
                isSuccess = returnValue
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                SentryLogcatAdapter.e(TAG, "IllegalAccessException: " + e.message)
                isSuccess = false
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
                SentryLogcatAdapter.e(TAG, "IllegalArgumentException: " + e.message)
                isSuccess = false
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
                SentryLogcatAdapter.e(TAG, "InvocationTargetException: " + e.message)
                isSuccess = false
            } catch (e: NoSuchMethodException) {
                e.printStackTrace()
                SentryLogcatAdapter.e(TAG, "NoSuchMethodException: " + e.message)
                isSuccess = false
            }
            Log.i(TAG, "createBond is success? : $isSuccess")
        } else {
            connectThread().start()
        }
    }

    /*
*参数中对应的是：配对中，已配对，配对取消，配对失败
*/
    private val boundDeviceReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        @SuppressLint("MissingPermission")
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Log.i(TAG, "onReceive: boundDeviceReceiver$action")
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                if (device != null && mDevice?.address == device.address) {
                    when (device.bondState) {
                        BluetoothDevice.BOND_BONDING -> Log.i(TAG, "bounding......")
                        BluetoothDevice.BOND_BONDED -> {
                            Log.i(TAG, "bound success")
                            reactContext.unregisterReceiver(this)
                            if (myPrinter != null) {
                                connectThread().start()
                            }
                        }

                        BluetoothDevice.BOND_NONE -> {
                            Log.i(TAG, "\u6267\u884c\u987a\u5e8f----4")
                            reactContext.unregisterReceiver(this)
                            Log.i(TAG, "bound cancel")
                            val promise = promiseMap[PROMISE_CONNECT]
                            if (promise != null) {
                                promise.reject("配对失败")
                            }
                        }

                        else -> {}
                    }
                }
            }
        }
    }
    /**
     * The discovery receiver stays registered for the module's whole lifetime, so found devices
     * and ACL disconnects are tracked even outside a scan.
     */
    init {
        
        reactContext.addActivityEventListener(this)
        val filter = IntentFilter()
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // 监听 ACL 连接断开（蓝牙 SPP/ACL 断开）
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)

        reactContext.registerReceiver(discoverReceiver, filter)
    }

    /**
     * Checks permissions and an enabled adapter, then resolves mDevice from the address, stores
     * the promise, closes the old printer and builds a new PrinterInstance with mHandler. An
     * unbonded device is paired first; a bonded one connects directly. The promise is settled
     * later by mHandler or boundDeviceReceiver. Exceptions, such as getRemoteDevice refusing a
     * malformed address, reject at once.
     */
    override fun connect(address: String?, promise: Promise) {
        Log.i(TAG, "connect: " + address)
        requestPermission {
            try {
                val adapter1 = getBluetoothAdapter()
                if (adapter1 != null && adapter1.isEnabled) {
                    mDevice = adapter1.getRemoteDevice(address)
                    // Stored before pairing or connecting starts, so boundDeviceReceiver and
                    // mHandler can find it when they fire.
                    promiseMap[PROMISE_CONNECT] = promise
                    // 连接前确保先关闭先前连接
                    myPrinter?.closeConnection()
                    myPrinter = PrinterInstance.getPrinterInstance(mDevice, mHandler)
                    if (mDevice == null) {
                        promise.reject("连接失败")
                    } else if (mDevice!!.bondState == BluetoothDevice.BOND_NONE) {
                        PairOrConnect(true)
                    } else {
                        PairOrConnect(false)
                    }
                } else {
                    promise.reject("BT NOT ENABLED")
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, e.message ?: "")
                promise.reject(Exception(e.message))
            }
        }
    }

    /**
     * Calls openConnection once on its own thread and only logs the result or exception; it
     * settles no promise itself.
     */
    private inner class connectThread : Thread() {
        override fun run() {
            if (null != myPrinter) {
                try {
                    Log.i(TAG, "connectThread--run: " + myPrinter?.openConnection())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Resolves "success" whatever the address argument and whether or not a printer existed; it
     * clears mDevice but leaves myPrinter set.
     */
    override fun disconnect(address: String?, promise: Promise) {
        Log.i(TAG, "disconnect: " + address)
        myPrinter?.closeConnection()
        mDevice = null
        promise.resolve("success")
    }

    /**
     * When Bluetooth is on, rebuilds pairedDevices from bonded devices and resolves them. When it
     * is off, parks the promise under PROMISE_ENABLE_BT and shows the system enable prompt, and
     * onActivityResult settles the promise. pairedDevices is the same list that scanDevices
     * reports, so this replaces any scan's paired entries.
     */
    override fun enableBluetooth(promise: Promise) {
        Log.i(TAG, "enableBluetooth: ")

        requestPermission {
            var adapter = getBluetoothAdapter()
            if (adapter == null) {
                promise.reject(EVENT_BLUETOOTH_NOT_SUPPORT)
            }else if (adapter.isEnabled) {

                this.pairedDevices.clear()
                val list = adapter.bondedDevices

                for (dev in list) {
                    try {
                        val map = mutableMapOf<String, String?>()
                        map["name"] = dev.name
                        map["address"] = dev.address
                        map["deviceClass"] = dev.bluetoothClass.deviceClass.toString()
                        map["majorDeviceClass"] = dev.bluetoothClass.majorDeviceClass.toString()
                        pairedDevices.add(map)
                    } catch (e: Exception) {
                        SentryLogcatAdapter.w(TAG, "getPairedDevices item error",e)
                    }
                }
                promise.resolve(pairedDevices.toJson())
            } else {
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                promiseMap[PROMISE_ENABLE_BT] = promise
                // Prefers the focused activity and falls back to the first one KtxActivityManger
                // knows. With neither, the prompt is not shown.
                val activity = KtxActivityManger.focusedActivity?:KtxActivityManger.getFirstActivity()?: return@requestPermission
                activity.startActivityForResult(intent, REQUEST_ENABLE_BT)
            }
        }
    }

    override fun disableBluetooth(promise: Promise) {
        Log.i(TAG, "disableBluetooth: ")
        requestPermission {
            val adapter1 = getBluetoothAdapter()
            if (adapter1 == null) {
                promise.resolve(true)
            } else {
                // Resolves true when the adapter is already off or disable() returns true; it
                // resolves false only when the adapter is on and disable() refuses. A missing
                // adapter counts as disabled.
                promise.resolve(!adapter1.isEnabled || adapter1.disable())
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun isBluetoothEnabled(promise: Promise) {
        Log.i(TAG, "isBluetoothEnabled: ")
        requestPermission {
            val adapter = getBluetoothAdapter()
            promise.resolve(adapter != null && adapter.isEnabled)
        }
    }

    /**
     * Reports only the target stored by connect, with name and address; after disconnect or a lost
     * connection mDevice is null and the call rejects with PRINT_ERROR.
     */
    override fun getConnectedDevices(promise: Promise) {
        Log.i(TAG, "getConnectedDevices: ")
        requestPermission {
            try {
                val device = mDevice
                if (device != null) {
                    Log.i(TAG, "getConnectedDevices: mDevice  " + device.name)
                    val map = mutableMapOf<String, String?>()
                    map["name"] = device.name
                    map["address"] = device.address
                    promise.resolve(map.toJson())
                } else {
                    promise.reject("PRINT_ERROR", "")
                }
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "getConnectedDevices catch error " + e.message)
                promise.reject(Exception(e.message))
            }
        }
    }

    /**
     * Returns a fixed list of two connector entries, each with a code and a display name, without
     * touching Bluetooth; a null promise is tolerated.
     */
    override fun getConnectorTypes(promise: Promise?) {
        val result: WritableMap = Arguments.createMap()
        val connectorTypes: WritableArray = Arguments.createArray().apply {
            pushMap(Arguments.createMap().apply {
                putString("connectorCode", "dorvinix")
                putString("connectorName", "映美")
            })
            pushMap(Arguments.createMap().apply {
                putString("connectorCode", "generic")
                putString("connectorName", "通用")
            })
        }
        result.putArray("connectorTypes", connectorTypes)
        promise?.resolve(result)
    }

    /**
     * Rebuilds pairedDevices from bonded devices and emits them at once as
     * EVENT_DEVICE_ALREADY_PAIRED. It then starts discovery and parks the promise until the
     * discovery receiver sees the discovery finish.
     */
    @SuppressLint("MissingPermission")
    override fun scanDevices(promise: Promise) {
        Log.i(TAG, "scanDevices: ")
        requestPermission {
            val adapter1 = getBluetoothAdapter()
            if (adapter1 == null) {
                promise.reject(EVENT_BLUETOOTH_NOT_SUPPORT)
            } else {


                // A running scan is cancelled and its promise resolved now with the lists as they
                // stand, before they are cleared. The counter rises before cancelling, so the
                // cancelled discovery's finish is skipped instead of settling the new scan.
                // Example: scan A runs with the counter at 0; scan B arrives, the counter goes to
                // 1 and A is resolved; A's finish drops the counter to 0; B's finish resolves B.
                if (adapter1.isDiscovering) {
                    skippedDiscoveryFinishes.incrementAndGet()
                    cancelDisCovery()
                    val earlier = promiseMap.remove(PROMISE_SCAN)
                    if (earlier != null) {
                        val map = mutableMapOf<String, Any?>()
                        map["paired"] = pairedDevices
                        map["found"] = foundDevices
                        earlier.resolve(map.toJson())
                    }
                }
                this.pairedDevices.clear()
                this.foundDevices.clear()
                val list = adapter1.bondedDevices

                for (dev in list) {
                    try {
                        val map = mutableMapOf<String, String?>()
                        map["name"] = dev.name
                        map["address"] = dev.address
                        map["deviceClass"] = dev.bluetoothClass.deviceClass.toString()
                        map["majorDeviceClass"] = dev.bluetoothClass.majorDeviceClass.toString()
                        pairedDevices.add(map)
                    } catch (e: Exception) {
                        SentryLogcatAdapter.w(TAG, "getPairedDevices item error",e)
                    }
                }
                emitRNEvent(EVENT_DEVICE_ALREADY_PAIRED, pairedDevices.toJson())
                // If discovery fails to start, the promise is rejected and never stored, so a
                // later finish broadcast finds nothing to resolve.
                val success = adapter1.startDiscovery()
                if (!success) {
                    promise.reject("NOT_STARTED")
                    cancelDisCovery()
                } else {
                    promiseMap[PROMISE_SCAN] = promise
                }
            }
        }
    }

    /**
     * Resolves with the current lists right after requesting cancellation. If a scan promise was
     * parked, the finish broadcast that follows resolves that one too, with the same lists.
     */
    override fun stopScanDevices(promise: Promise) {
        requestPermission {
            cancelDisCovery()
            try {
                val map = mutableMapOf<String, Any?>()
                map["paired"] = pairedDevices
                map["found"] = foundDevices
                
                promise.resolve(map.toJson())
            } catch (e: Exception) {
                SentryLogcatAdapter.w(TAG, "printer operation failed", e)
            }
        }
    }
    /**
     * Rejects when there is no adapter or it is off; otherwise calls unpairDevice and resolves
     * with the given address.
     */
    override fun unpair(address: String, promise: Promise) {
        Log.i(TAG, "unpair: ")
        val adapter1 = getBluetoothAdapter()
        if (adapter1 == null || !adapter1.isEnabled) {
            promise.reject(Exception("BT NOT ENABLED"))
        } else {
            val device = adapter1.getRemoteDevice(address)
            unpairDevice(device)
            promise.resolve(address)
        }
    }

    private fun unpairDevice(device: BluetoothDevice) {
        Log.i(TAG, "unpairDevice: ")
        try {
            getBluetoothAdapter()
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, e.message ?: "")
        }
    }

    /**
     * Compares addresses case-insensitively, so "AA:BB" and "aa:bb" count as one device. Two
     * entries with null addresses also match, since Kotlin's nullable equals treats two nulls as
     * equal.
     */
    private fun objectFound(obj: Map<String, String?>): Boolean {
        
        for (i in foundDevices.indices) {
            try {
                if (obj["address"].equals(foundDevices[i]["address"], ignoreCase = true)) {
                    return true
                }
            } catch (e: Exception) {
                // ignore
            }
        }
        return false
    }

    /**
     * Same matching rule as objectFound, applied to pairedDevices.
     */
    private fun objectFoundInPaired(obj: Map<String, String?>): Boolean {
        for (i in pairedDevices.indices) {
            try {
                if (obj["address"].equals(pairedDevices[i]["address"], ignoreCase = true)) {
                    return true
                }
            } catch (e: Exception) {
                // ignore
            }
        }
        return false
    }
    /**
     * REQUEST_CONNECT_DEVICE reruns connect with the stored connect promise when the returned
     * address is valid. REQUEST_ENABLE_BT always removes its promise, then resolves bonded devices
     * on RESULT_OK and rejects otherwise.
     */
    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        val adapter1 = getBluetoothAdapter()
        when (requestCode) {
            REQUEST_CONNECT_DEVICE -> if (resultCode == Activity.RESULT_OK) {
                val address = data?.extras?.getString(EXTRA_DEVICE_ADDRESS)
                if (address != null) {
                    if (adapter1 != null && BluetoothAdapter.checkBluetoothAddress(address)) {
                        val promise = promiseMap[PROMISE_CONNECT]
                        if (promise != null) {
                            connect(address, promise)
                        }
                    }
                } else {
                    SentryLogcatAdapter.e(TAG, "No device address in intent extras")
                }
            }

            REQUEST_ENABLE_BT -> {
                val promise = promiseMap.remove(PROMISE_ENABLE_BT)
                if (resultCode == Activity.RESULT_OK && promise != null) {
                    if (adapter1 == null) {
                        promise.resolve(null)
                        return
                    }

                    val pairedDevices = adapter1.bondedDevices
                    val listDevices: MutableList<Map<String, String?>> = ArrayList()
                    for (device in pairedDevices) {
                        try {
                            val map = mutableMapOf<String, String?>()
                            map["name"] = device?.name
                            map["address"] = device?.address
                            // Safe calls with an empty-string fallback give "" for a device
                            // without a class; the enableBluetooth and scanDevices loops instead
                            // log such an exception and leave the device out.
                            map["deviceClass"] =
                                (device?.bluetoothClass?.deviceClass ?: "").toString()
                            map["majorDeviceClass"] =
                                (device?.bluetoothClass?.majorDeviceClass ?: "").toString()
                            listDevices.add(map)
                        } catch (e: Exception) {
                            SentryLogcatAdapter.w(TAG, "printer operation failed", e)
                        }
                    }
                    promise.resolve(listDevices.toJson())
                } else if (promise != null) {
                    promise.reject("ERR", Exception("BT NOT ENABLED"))
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {}

    /**
     * Exposes seven event names to JavaScript, each key equal to its value, so scripts can
     * subscribe by constant instead of by literal string.
     */
    @ReactMethod
    override fun getTypedExportedConstants(): Map<String, Any> {
        val constants = HashMap<String, Any>()
        constants[EVENT_DEVICE_ALREADY_PAIRED] = EVENT_DEVICE_ALREADY_PAIRED
        constants[EVENT_DEVICE_DISCOVER_DONE] = EVENT_DEVICE_DISCOVER_DONE
        constants[EVENT_DEVICE_FOUND] = EVENT_DEVICE_FOUND
        constants[EVENT_CONNECTION_LOST] = EVENT_CONNECTION_LOST
        constants[EVENT_UNABLE_CONNECT] = EVENT_UNABLE_CONNECT
        constants[EVENT_CONNECTED] = EVENT_CONNECTED
        constants[EVENT_BLUETOOTH_NOT_SUPPORT] = EVENT_BLUETOOTH_NOT_SUPPORT
        return constants
    }

    /**
     * Unregisters the discovery receiver and the activity listener added in init, then closes the
     * printer. boundDeviceReceiver is registered only while pairing, so its unregister is wrapped
     * in case it is already gone.
     */
    override fun invalidate() {
        super.invalidate()
        reactContext.unregisterReceiver(discoverReceiver)
        reactContext.removeActivityEventListener(this)
        myPrinter?.closeConnection()
        try {
            reactContext.unregisterReceiver(boundDeviceReceiver)
        } catch (e: Exception) {
            // Receiver might not be registered
            SentryLogcatAdapter.e(TAG, "Failed to unregister boundDeviceReceiver: ${e.message}")
        }
    }

    override fun getName(): String {
        return NAME
    }

    /**
     * Delegates to A4Print.printHtml; resolves an empty string when its callback reports true and
     * rejects otherwise.
     */
    override fun printA4(html: String, promise: Promise) {
        A4Print.printHtml(html) {
            if (it) {
                promise.resolve("")
            } else {
                promise.reject("打印失败")
            }
        }
        
    }



    /**
     * Launched in DispatcherTaskScope.single(), so the bridge call returns at once and doPrintTspl
     * settles the promise later.
     */
    override fun printTspl(data: String, promise: Promise) {
        DispatcherTaskScope.single().launch {
          doPrintTspl(data, promise)
        }
    }

    









    /**
     * 发送字节数据（超时 5 秒，写入失败时抛出异常）
     * @param data 要发送的字节数组
     */
    private suspend fun safeSendBytesData(data: ByteArray) {
       
        // A null printer yields -1, and any negative send result is handled the same way: it
        // throws write_failed. Callers catch this and reject with PRINT_ERROR, and chunks already
        // sent stay sent.
        withTimeout(5000L) {
             if ((myPrinter?.sendByteData(data) ?: -1) < 0) {
                throw RuntimeException("write_failed")
            }
        }
       
    }

    /**
     * 解析数据字符串为字节数组列表
     * @param json 包含字节数组的JSON字符串
     * @param key 字节数组所在的键
     * @return 字节数组列表
     */
    fun parseDataToByteArrays(json: String, key: String = "posValueArray"): List<ByteArray> {
        // Accepts the key holding either a list of lists or a flat list:
        // {"posValueArray":[[27,64],[10]]} gives two arrays and {"posValueArray":[27,64,10]} gives
        // one. A missing key or a non-list value gives none. An empty list gives one empty array,
        // which doPrintTspl skips.
        val mapType = object : TypeToken<Map<String, Any>>() {}.type
        val map: Map<String, Any> = GSON_INSTANCE.fromJson(json, mapType)
        val value = map[key]
        val byteList: List<List<Any>> = when (value) {
            is List<*> -> {
                if (value.firstOrNull() is List<*>) value.map { row -> (row as List<*>).map { it as Any } } else listOf(value.map { it as Any })
            }
            else -> emptyList()
        }
        return byteList.map { list -> toByteArrayFromList(list) }
    }

    /**
     * Numbers and numeric strings are truncated to a byte: 200 becomes -56, 256 becomes 0, and a
     * Gson Double 27.9 becomes 27 via toInt. Non-numeric strings and other types are logged and
     * dropped, so the array can be shorter than the list.
     */
    private fun toByteArrayFromList(list: List<Any>): ByteArray {
        val bytes = mutableListOf<Byte>()
        for (item in list) {
            when (item) {
                is Number -> bytes.add(item.toInt().toByte())
                is String -> try {
                    bytes.add(item.trim().toInt().toByte())
                } catch (e: NumberFormatException) {
                    SentryLogcatAdapter.e(TAG, "Invalid number in list: $item")
                }
                else -> SentryLogcatAdapter.e(TAG, "Unsupported element type: ${item.javaClass}")
            }
        }
        return bytes.toByteArray()
    }

    override fun printEscPos(string: String, promise: Promise) {
        DispatcherTaskScope.single().launch {
            doPrintEscPos(string, promise)
        }
    }

    /**
     * Input is comma-separated decimal values: "27, 64,,10" gives bytes 27, 64 and 10, with blank
     * parts skipped and unparsable parts logged and dropped.
     */
    private suspend fun doPrintEscPos(string: String, promise: Promise) {
        Log.i(TAG, "printEscPos:")
        try {
            val cleanedStr = mutableListOf<Byte>()
            for (part in string.split(",")) {
                val trimmed = part.trim()
                if (trimmed.isNotEmpty()) {
                    try {
                        cleanedStr.add(trimmed.toInt().toByte())
                    } catch (e: NumberFormatException) {
                        SentryLogcatAdapter.e(TAG, "Invalid number: $trimmed")
                    }
                }
            }
            val byteArray = cleanedStr.toByteArray()

            // 根据指令动态切换批大小与批间延迟：
            val isImage = byteArray.size >= 3 && (byteArray[2].toInt() and 0xFF) == 27
            val maxSize = if (isImage) 512 else 1024
            val batchDelayMs = if (isImage) 100L else 10L
            var offset = 0
            while (offset < byteArray.size) {
                val end = minOf(offset + maxSize, byteArray.size)
                val batch = byteArray.copyOfRange(offset, end)
                safeSendBytesData(batch)
                Log.i(TAG, "发送 chunk: ${batch.size} bytes from $offset to $end")
                delay(batchDelayMs)
                offset = end
            }

            Log.i(TAG, "发送完毕！打印成功")
            // An empty input sends nothing and still resolves write_success.
            promise.resolve("write_success")
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "打印异常", e)
            promise.reject("PRINT_ERROR", "打印失败: ${e.message}", e)
        }
    }
    /**
     * Each parsed array is chunked on its own with the same third-byte rule as doPrintEscPos, and
     * empty arrays are skipped. With more than one array, an extra 10 ms follows each. Any
     * exception, from JSON parsing or a failed write, rejects with PRINT_ERROR; arrays sent before
     * the failure are not undone.
     */
    private suspend fun doPrintTspl(data: String, promise: Promise) {
        try {
            val byteList = parseDataToByteArrays(data)
            for ((index, byteArray) in byteList.withIndex()) {
                if (byteArray.isEmpty()) continue
                // 根据第三个字节的指令类型切换批大小与批间延迟
                val isEscPos = byteArray.getOrNull(2)?.let { it.toInt() and 0xFF } == 27
                val maxSize = if (isEscPos) 512 else 1024
                val batchDelayMs = if (isEscPos) 100L else 10L

                var offset = 0
                while (offset < byteArray.size) {
                    val end = minOf(offset + maxSize, byteArray.size)
                    val batch = byteArray.copyOfRange(offset, end)

                    safeSendBytesData(batch)

                    Log.i(TAG, "发送 chunk: ${batch.size} bytes from $offset to $end")
                    delay(batchDelayMs)
                    offset = end
                }
                Log.i(TAG, "第 ${index + 1}/${byteList.size} 组发送完毕")
                if (byteList.size > 1) delay(10)
            }
            Log.i(TAG, "全部发送完成！打印成功")
            promise.resolve("write_success")
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "打印异常", e)
            promise.reject("PRINT_ERROR", "打印失败: ${e.message}", e)
        }
    }

    /**
     * Returns a copy of foundDevices with null values dropped from each entry: {"name": null,
     * "address": "X"} becomes {"address": "X"}. The copies are HashMaps, so key order is not kept.
     */
    fun getFoundDevices(): List<Map<String, String>> {
        return foundDevices.map { device ->
            val cleanDevice = HashMap<String, String>()
            device.forEach { (key, value) ->
                value?.let { cleanDevice[key] = it } // 过滤掉 null 值
            }
            cleanDevice
        }
    }
}
