/*
 * Drives a Bluetooth receipt printer and reports printer state to a React Native layer. init
 * registers two broadcast receivers: one handles discovery and adapter power changes, the other
 * handles connection state from slot id of DeviceConnFactoryManager. Scan results, connection
 * status and the linked device's name and address go out as DataModule events. The last linked
 * printer is kept in the "blue" SharedPreferences and reconnected once the adapter is on. Printing
 * flows from printOrderData through sendLabel and setPrintText into per-field helpers. Each helper
 * adds LabelCommand text at the shared textYIndex cursor and then moves the cursor down the page.
 */
package com.pellelix.utils

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.VectorDrawable
import android.os.Parcelable
import android.util.Log
import android.widget.Toast

import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.pellelix.MainApplication
import com.pellelix.R
import com.pellelix.bean.Orderinfo
import com.pellelix.blue.DeviceConnFactoryManager
import com.pellelix.blue.ThreadPool
import com.pellelix.bridge.DataModule
import com.pellelix.bridge.RNModuleManager
import com.pellelix.consts.PermissionGroup
import com.pellelix.event.BluetoothEvent
import com.pellelix.ext.GsonUtils
import com.pellelix.ext.toJson
import com.orhanobut.logger.Logger
import com.tools.command.EscCommand
import com.tools.command.LabelCommand

import org.greenrobot.eventbus.EventBus

import pub.devrel.easypermissions.EasyPermissions

object BleManger {

    val context: Context by lazy { MainApplication.sApplication }
    var TAG = "BleManger"
    /**
     * Set only on each linkBluetooth call, which queues the port opening on this pool so that
     * openPort runs off the calling thread.
     */
    private var threadPool: ThreadPool? = null
    /**
     * Slot index used for every DeviceConnFactoryManager lookup, and compared with the "id" extra
     * of connection broadcasts.
     */
    private val id = 0
    //蓝牙是否连接中
    private var blueIsLinkIng = false
    /**
     * Set when searchBlueTooth has to switch the adapter on first. The STATE_ON branch of
     * searchReceiver clears it and starts the discovery that was deferred.
     */
    private var searchPending = false
    var blueToothListener: BlueToothListener? = null
    /**
     * Keyed by MAC address so that a device reported twice in one scan is stored and sent only
     * once. Cleared whenever a new discovery starts.
     */
    var bluesMap = mutableMapOf<String, BluetoothDevice>()
    val bluetoothAdapter: BluetoothAdapter by lazy {
        //默认bluetoothAdapter
        BluetoothAdapter.getDefaultAdapter()
    }
    const val RN_EVENT_BLUE_LIST = "RN_EVENT_BLUE_LIST"  //搜索列表
    const val RN_EVENT_BLUE_SINGLE = "RN_EVENT_BLUE_SINGLE"  //搜索单个
    const val RN_EVENT_BLUE_STATUS = "RN_EVENT_BLUE_STATUS"  //连接状态
    const val RN_EVENT_BLUE_LINK = "RN_EVENT_BLUE_LINK" // 连接设备的名称和地址
    //蓝牙连接开始
    val CONN_STATUS_START = "1"
    //蓝牙断开
    val CONN_STATUS_DIS = "2"
    /**
     * These three codes are the payloads sendBlueStatus sends under RN_EVENT_BLUE_STATUS, one per
     * connection state handled in connReceiver.
     */
    val CONN_STATUS_FILE = "3"

    //-------------打印机参数------------
    private val BLUE_LEFT_MARGIN = 40 //距离左边的边距

    private val BLUE_RIGHT_MARGIN = 48 //距离右边的边距

    private val BLUE_TEXT_LINE_HEIGHT = 45

    private var BLUE_LINE_GAP = 20 //行间距

    private val PAPER_WIDTH = 80
    /**
     * 640 dots across an 80-wide paper gives 8 dots per unit, which is why sendLabel divides the
     * dot height by 8 for addSize.
     */
    private val PAPER_WIDTH_POINT_SIZE = 640

    private val BLUE_SINGLE_TEXT_SIZE = 25

    /**
     * Vertical layout cursor in dots, shared by all drawing helpers. setPrintText resets it to 5
     * and each helper adds its own row height, so one label must be built completely before
     * another one starts.
     */
    var textYIndex = 0

    var defultTextSize = 24f

    /**
     * Used only to measure text widths for centering and right alignment, at the 24f size assumed
     * for the printer's MUL_1 font.
     */
    val paint = Paint().apply {
        textSize = defultTextSize
    }

    /**
     * Must run before any scan or connect, because the receivers that report discovery results and
     * connection state are registered only here.
     */
    fun init() {
        //注册监听
        registSearchReceiver()
        registConnReceiver()
        EventBus.getDefault().post(BluetoothEvent())
    }

    private fun registConnReceiver() {
        val filter = IntentFilter()
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED")
        filter.addAction("action_query_printer_state")
        filter.addAction("action_connect_state")
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED")
        context.registerReceiver(connReceiver, filter)
    }

    private fun registSearchReceiver() {
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        context.registerReceiver(searchReceiver, filter)
    }

    /**
     * 请求权限成功
     */
    fun requstPermissionSuccess() {
        Logger.i("权限获取成功")
        //已经有权限
        initBlueState()
    }

    /**
     * When the adapter is off this only calls enable(). Reconnection then happens when
     * searchReceiver sees STATE_ON and calls this method again, provided permission is already
     * granted.
     */
    private fun initBlueState() {
        //判断开关是否打开
        if (!bluetoothAdapter.isEnabled) {
            //开关没有打开
            bluetoothAdapter.enable()
        } else {
            //先连接上次蓝牙
            val address = getLastBlueAddaress()
            Logger.i("蓝牙信息是${address}")
            // Nothing is attempted when no address was ever saved; the saved name may be null.
            address?.let { linkBluetooth(lastBlueName, it) }
        }
    }

    /**
     * 开始搜索蓝牙
     */
    fun searchBlueTooth() {
        // Without the Bluetooth permissions, a BluetoothEvent is posted and no scan starts.
        if (!EasyPermissions.hasPermissions(context, *PermissionGroup.PERMISSION_BLUETOOTH)) {
            EventBus.getDefault().post(BluetoothEvent())
            return
        }
        if (!bluetoothAdapter.isEnabled) {
            //如果蓝牙开关没开先打开
            searchPending = true
            bluetoothAdapter.enable()
            return
        }
        // When the adapter was off, discovery starts once it reports STATE_ON. The result is
        // only logged.
        val result = bluetoothAdapter.startDiscovery()
        Log.i(TAG, "开始搜索结果${result}")
    }

    /**
     * 注册监听器
     */
    fun registBlueToothListener(listener: BlueToothListener) {
        this.blueToothListener = listener
    }

    /**
     * 移除监听器
     */
    fun removeBlueToothListener() {
        blueToothListener = null
    }


    /**
     * Reentry guard: while a link is in progress, further calls are ignored until connReceiver
     * clears blueIsLinkIng on a disconnect, failure or success state.
     */
    fun linkBluetooth(name: String?, address: String) {
        if (blueIsLinkIng) {
            return
        }
        blueIsLinkIng = true
        // Any previous port is closed before the slot is rebuilt with the new MAC address and
        // name.
        closeport()
        DeviceConnFactoryManager.Build().setId(id)
            .setConnMethod(DeviceConnFactoryManager.CONN_METHOD.BLUETOOTH)
            .setMacAddress(address)
            .setBlueName(name)
            .setContext(context).build()
        threadPool = ThreadPool.getInstantiation()
        threadPool?.addTask(Runnable {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].openPort()
        })
    }

    //关闭端口
    private fun closeport() {
        // Cancels the reader before closing the port, then nulls mPort so a second call finds
        // nothing to close.
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] != null && DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort != null) {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].reader.cancel()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort.closePort()
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].mPort = null
        }
    }


    /**
     * 销毁
     */
    fun destory() {
        // Pairs with init; calling it without a prior init makes unregisterReceiver throw
        // IllegalArgumentException.
        bluetoothAdapter.cancelDiscovery()
        context.unregisterReceiver(searchReceiver)
        context.unregisterReceiver(connReceiver)
    }


    private val searchReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context?, intent: Intent) {
            when (intent.action) {
                //发现设备，获取蓝牙的相关信息
                BluetoothDevice.ACTION_FOUND -> {
                    // Devices without a name are skipped below, so only named devices reach the
                    // map and the single-device event.
                    val device = intent.getParcelableExtra<Parcelable>(BluetoothDevice.EXTRA_DEVICE) as BluetoothDevice?
                    Log.d(
                        TAG,
                        "device = " + device?.address + "--name=" + device?.name + "----type" + device?.type
                    )
                    if (device != null && (device.name != null) && !bluesMap.containsKey(device.address)) {
                        //保存
                        bluesMap[device.address] = device
                        //发送刷新单个
                        sendBlueScanSingle(device)
                    }
                }
                //搜索完成
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Log.d(TAG, "搜索完成...")
                    // Sends the whole map collected since DISCOVERY_STARTED, so each list reflects
                    // one scan only.
                    sendBlueList(bluesMap)
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    Log.d(TAG, "搜索开始...")
                    //清空上次保存的蓝牙
                    bluesMap.clear()
                }
                BluetoothAdapter.ACTION_STATE_CHANGED -> {
                    // Other power states such as turning off are ignored; only STATE_ON triggers a
                    // reconnect or a deferred scan.
                    if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                        Log.d(TAG, "蓝牙打开...")
                        //蓝牙开关打开了
                        if (EasyPermissions.hasPermissions(context, *PermissionGroup.PERMISSION_BLUETOOTH)) {
                            //已经有权限
                            initBlueState()
                        }
                        if (searchPending) {
                            searchPending = false
                            bluetoothAdapter.startDiscovery()
                        }
                    }
                }
            }
        }
    }


    /**
     * Runs on the connection success broadcast. It does nothing unless slot id reports connState,
     * and otherwise saves the device for the next initBlueState and announces it to React Native.
     */
    fun setConnDeviceInfo() {
        val factoryManager = DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]
        if (factoryManager == null || !factoryManager.connState) {
          return
        }
        val address = factoryManager.macAddress
        val name = factoryManager.blueName
        //保存蓝牙
        saveBlueInfo(name, address)
        sendBlueLinkInfo(name, address)
    }

     /**
      * Maps printer connection state codes to RN status events and always updates blueIsLinkIng,
      * which is what lets linkBluetooth accept a new request.
      */
     private val connReceiver = object : BroadcastReceiver() {
        override fun onReceive(receiverContext: Context, intent: Intent) {
            val action = intent.action
            when(action) {
                "action_connect_state" -> {
                    val state = intent.getIntExtra("state", -1)
                    // This local id shadows the object's id, hence the qualified BleManger.id in
                    // the comparison below.
                    val id = intent.getIntExtra("id", -1)
                    when (state) {
                        //断开连接
                        144 -> {
                            // Only the disconnect branch checks the slot id; the other states are
                            // handled whatever id they carry.
                            if (BleManger.id == id) {
                                blueIsLinkIng = false
                                //发送断连消息
                                sendBlueStatus(CONN_STATUS_DIS)
                            }
                        }
                        //连接中
                        288 -> {
                            blueIsLinkIng = true
                            sendBlueStatus(CONN_STATUS_START)
                        }
                        // Clears the in-progress flag and sends CONN_STATUS_FILE, just as a
                        // disconnect sends CONN_STATUS_DIS.
                        576 -> {
                            blueIsLinkIng = false
                            sendBlueStatus(CONN_STATUS_FILE)
                        }
                        //连接成功
                        1152 -> {
                            blueIsLinkIng = false
                            setConnDeviceInfo()
                        }
                    }
                }
                "action_query_printer_state" -> {
                }
            }
        }
    }

    private fun getLastBlueAddaress(): String? {
        return context.getSharedPreferences("blue", Context.MODE_PRIVATE).getString("address", null)
    }

    /**
     * commit() writes synchronously, so the address is already stored when sendBlueLinkInfo runs
     * right after.
     */
    private fun saveBlueInfo(name: String, address: String) {
        context.getSharedPreferences("blue", Context.MODE_PRIVATE).edit().apply {
            putString("address", address)
            putString("name", name)
            commit()
        }
        Logger.i("蓝牙保存成功")
    }

    private val lastBlueName: String?
        get() {
            return context.getSharedPreferences("blue", Context.MODE_PRIVATE).getString("name", null)
        }

    /**
     * Turns each device into address, name and a bonded or not-bonded label, then sends the whole
     * list as one JSON array.
     */
    fun sendBlueList(bluesMap: Map<String, BluetoothDevice>) {
        val list = mutableListOf<Map<String, String?>>()
        bluesMap.forEach {
            val map = mutableMapOf<String, String?>()
            map["address"] = it.value?.address
            map["name"] = it.value?.name
            if (it.value?.bondState == BluetoothDevice.BOND_BONDED) {
                map["statusInfo"] = "已匹配"
            } else {
                map["statusInfo"] = "未匹配"
            }
            list.add(map)
        }
        RNModuleManager.getInstance().getModule(DataModule::class.java).sendEvent(RN_EVENT_BLUE_LIST, list.toJson())
    }

    /**
     * Same fields as an entry of sendBlueList. A null device yields null address and name and the
     * not-bonded label.
     */
    fun sendBlueScanSingle(device: BluetoothDevice?) {
        val map = mutableMapOf<String, String?>()
        map["address"] = device?.address
        map["name"] = device?.name
        if (device?.bondState == BluetoothDevice.BOND_BONDED) {
            map["statusInfo"] = "已匹配"
        } else {
            map["statusInfo"] = "未匹配"
        }
        RNModuleManager.getInstance().getModule(DataModule::class.java).sendEvent(RN_EVENT_BLUE_SINGLE, map.toJson())
    }

    fun sendBlueStatus(string: String) {
        RNModuleManager.getInstance().getModule(DataModule::class.java).sendEvent(RN_EVENT_BLUE_STATUS, string)
    }

    fun sendBlueLinkInfo(name: String, macAddress: String) {
        val map = mutableMapOf<String, String>()
        map["name"] = name
        map["macAddress"] = macAddress
        RNModuleManager.getInstance().getModule(DataModule::class.java).sendEvent(RN_EVENT_BLUE_LINK, map.toJson())
    }

    /**
     * 是否连接设备
     */
    fun isLinkBlue(): Boolean {
        // False both when slot id is empty and when its connection is down.
        return DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]?.connState ?: false
    }

    /**
     * Prints pageNum copies of the same order, each tagged "index/pageNum"; pageNum of 3 gives
     * labels "1/3", "2/3" and "3/3". A pageNum below 1 prints nothing.
     */
    fun printOrderData(json: String, pageNum: Int) {

        Logger.i("收到的json数据是${json}")
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id]?.connState == true) {
            var orderInfo: Orderinfo? = null
            try {
                // Malformed JSON is logged and leaves orderInfo null, so no label is sent and the
                // user gets no message.
                orderInfo = GsonUtils.gson.fromJson(json, Orderinfo::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            orderInfo?.let {
                for (index in 1..pageNum) {
                    sendLabel(it, pageNum = "$index/$pageNum")
                }
            }

        } else {
            toast("请先连接蓝牙设备")
        }
    }

    /**
     * 发送到打印机
     * isOriginal   是否是正面的小票
     */
    fun sendLabel(orderinfo: Orderinfo, isOriginal: Boolean = true, pageNum: String) {
        // Builds the whole label command buffer for one page and writes it to slot id. When the
        // slot is empty the commands are built and dropped.
        val tsc = LabelCommand()
        tsc.addGap(0)
        tsc.addDirection(LabelCommand.DIRECTION.FORWARD, LabelCommand.MIRROR.NORMAL)
        tsc.addQueryPrinterStatus(LabelCommand.RESPONSE_MODE.ON)
        tsc.addReference(0, 10) // 设置原点坐标
        tsc.addTear(EscCommand.ENABLE.ON)
        tsc.addCutter(EscCommand.ENABLE.ON)
        tsc.addCls()
        tsc.addSpeed(LabelCommand.SPEED.SPEED3)
        // 绘制打印内容
        setPrintText(tsc, orderinfo, isOriginal, pageNum)
        // Must come after setPrintText, because the label height is the final cursor converted
        // from dots by dividing by 8. A cursor of 1600 gives a height of 200.
        tsc.addSize(80, textYIndex / 8)
        // 开始打印，第一个参数是打印标签的份数，第二个参数是标签的复制份数
        tsc.addPrint(1, 1)
        // 打印标签后 蜂鸣器响
        tsc.addSound(2, 100)
        tsc.addCashdrwer(LabelCommand.FOOT.F5, 0, 0)
        val datas = tsc.command
        if (DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id] == null) {
            return
        } else {
            DeviceConnFactoryManager.getDeviceConnFactoryManagers()[id].sendDataImmediately(datas)
        }
    }

    //设置打印的文字
    private fun setPrintText(
        tsc: LabelCommand,
        orderInfo: Orderinfo,
        isOriginal: Boolean,
        num: String
    ) {
        // Starts every page at y = 5, so leftover cursor state from the previous page cannot shift
        // this one.
        textYIndex = 5
        //打印图片标签
        printLogo(tsc)
        //打印页码
        printOrderPage(tsc, num)
        orderInfo.let {
            it.shopName?.let {
                setTscTitle(tsc, it)
                // A non-empty codeSingleNo turns the bill name into "码单：" plus that number, and
                // also hides the order number and switches the time line further down.
                setTscBillName(tsc, "${if (isCodeSingle(orderInfo) == true) "码单：" + orderInfo.codeSingleNo else "发货单"}")
                setLine(tsc, 3)
            }
            it.buyerName?.let { setBuyUserName(tsc, it) }
            it.buyerMobile?.let { setBuyUserMobile(tsc, it) }
            it.orderNumber?.let { number ->
                if (isCodeSingle(orderInfo) != true) {
                    setTscNumbr(tsc, number)
                }
            }
            // Title, bill name and the 3-thick line appear only when shopName is set; the lines
            // and header from here on are drawn for every order.
            setLine(tsc, 1)
            //设置表头
            setHeader(tsc)
            setLine(tsc, 1)
            //打印列表
            it.goodList?.forEach {
                setTableText(tsc, it)
            }
            setLine(tsc, 1)
            it.remark?.let { remark -> setTscRemark(tsc, remark) }
            //下单时间  或者码单时间
            it.orderTime?.let {
                if (isCodeSingle(orderInfo) == true) {
                    setCodeSingleTime(tsc, it)
                } else {
                    setBuyTime(tsc, it)
                }
            }
            //合计
            it.orderTotal?.let {
                setTscTatal(tsc, it)
            }
        }
        // The separator is drawn 80 dots below the cursor. Together with the 150 added next, this
        // leaves blank paper at the bottom of the label height.
        setCatData(tsc)
        textYIndex += 150
    }

    //设置打印的logo
    private fun printLogo(tsc: LabelCommand) {
        // The logo is rendered to a Bitmap on every page, and getBitmapFromDrawable throws if the
        // resource is not a bitmap or vector drawable.
        val bmp = getBitmapFromDrawable(context, R.drawable.ic_frame_697)
        // Centered 350 dots wide: 640 / 2 − 175 = 145 puts the left edge at 145 and the right edge
        // at 495.
        tsc.addBitmap(PAPER_WIDTH_POINT_SIZE / 2 - 175, textYIndex, 350, bmp)
        // Advances by 20 × 3 + 84 = 144 dots. printOrderPage does not move the cursor, so the page
        // number shares the next row.
        textYIndex += (BLUE_LINE_GAP * 3 + 84)
    }

    //码单逻辑判断
    private fun isCodeSingle(orderInfo: Orderinfo?): Boolean? {
        // Returns null when the order or codeSingleNo is null, and false for an empty string.
        // Callers compare with true, so null counts as not a code single.
        return orderInfo?.codeSingleNo?.run { length > 0 }
    }

    /**
     * 获取字体图标
     *
     * @param context
     * @param drawableId 图标资源文件
     * @return
     */
    fun getBitmapFromDrawable(context: Context, @DrawableRes drawableId: Int): Bitmap {
        val drawable: Drawable? = ContextCompat.getDrawable(context, drawableId)
        val bitmap: Bitmap
        // A BitmapDrawable hands back its own bitmap, not a copy made here.
        if (drawable is BitmapDrawable) {
            bitmap = drawable.bitmap
        } else if (drawable is VectorDrawable || drawable is VectorDrawableCompat) {
            // Vectors are drawn at their intrinsic size into an RGB_565 bitmap with no alpha; the
            // white fill makes transparent areas print as white.
            bitmap = Bitmap.createBitmap(
                drawable!!.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.RGB_565
            )
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.WHITE)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)
        } else {
            // Also reached when getDrawable returns null, since null matches neither type check.
            throw IllegalArgumentException("unsupported drawable type")
        }
        return bitmap
    }

    /**
     * 数量权重
     */
    var weight = 5
    /**
     * Relative column widths for goods, quantity, unit price and amount. They add up to weight (1
     * + 2 + 1 + 1 = 5), so the last column ends at the full printable width.
     */
    var weightArgs = intArrayOf(1, 2, 1, 1)


    //表格列表上的内容
    private fun setTableText(tsc: LabelCommand, orderGood: Orderinfo.OrderGood) {
        // Order matches the four headers in setHeader, so both rows use the same column positions.
        val strArray = mutableListOf(
            orderGood.goodName,
            orderGood.buyNumber,
            orderGood.unitPrice,
            orderGood.totalPrice
        )
        val startX =
            (PAPER_WIDTH_POINT_SIZE - BLUE_LEFT_MARGIN - BLUE_RIGHT_MARGIN) / strArray.size
        strArray.forEachIndexed { index, s ->
            val goodAttr = s
            val countX = getGoodTableStartx(index, goodAttr)
            // 不换行的写法
            tsc.addText(
                countX,
                textYIndex,
                LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1,
                LabelCommand.FONTMUL.MUL_1,
                goodAttr
            )
        }
        // Rows are single-line; long goods names are not wrapped, and the cursor moves exactly one
        // line.
        textYIndex += BLUE_TEXT_LINE_HEIGHT
    }

    //头部列表
    private fun setHeader(tsc: LabelCommand) {
        // The header labels are positioned by getGoodTableStartx just like the data cells, so each
        // header lines up with its column.
        val headers = mutableListOf("货品", "数量", "单价", "金额")
        val startX =
            (PAPER_WIDTH_POINT_SIZE - BLUE_LEFT_MARGIN - BLUE_RIGHT_MARGIN) / weight
        headers.forEachIndexed { index, s ->
            val countX = getGoodTableStartx(index, s)
            // 不换行的写法
            tsc.addText(countX, textYIndex,
                LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1,
                LabelCommand.FONTMUL.MUL_1,
                s)
        }
        textYIndex += BLUE_TEXT_LINE_HEIGHT
    }

    //计算表格列的起始x坐标
    fun getGoodTableStartx(index: Int, text: String?): Int {
        // Printable width is 640 − 40 − 48 = 552, so cellWidth = 552 / 5 = 110 after integer
        // division.
        val cellWidth = (PAPER_WIDTH_POINT_SIZE - BLUE_LEFT_MARGIN - BLUE_RIGHT_MARGIN) / weight
        //左对齐
        if (index == 0) {
            // Column 0 is left-aligned at the margin, since index is 0 here; the other columns are
            // right-aligned to their cumulative weight.
            return BLUE_LEFT_MARGIN + cellWidth * index
        }
        //累计权重
        var weightPlus = 0
        // Sums weights up to and including index. For index 1 that is 1 + 2 = 3, so the text ends
        // at 110 × 3 + 40 = 370. For index 3 it is 5, so the text ends at 590.
        for (i in 0..index) {
            weightPlus += (weightArgs[i])
        }
        //右对齐
        return (cellWidth * weightPlus - paint.measureText(text)).toInt() + BLUE_LEFT_MARGIN
    }

    /**
     * 客户名称
     */
    private fun setBuyUserName(tsc: LabelCommand, buyUserName: String) {
        // Left-aligned single-line field. The cursor moves one line only when the caller had a
        // non-null name to print.
        tsc.addText(BLUE_LEFT_MARGIN, textYIndex, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_1,
            LabelCommand.FONTMUL.MUL_1,
            "客户名称：${buyUserName}")
        textYIndex += BLUE_TEXT_LINE_HEIGHT
    }

    /**
     * 客户手机
     */
    private fun setBuyUserMobile(tsc: LabelCommand, buyMobile: String) {
        tsc.addText(BLUE_LEFT_MARGIN, textYIndex, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_1,
            LabelCommand.FONTMUL.MUL_1,
            "联系方式：${buyMobile}")
        textYIndex += BLUE_TEXT_LINE_HEIGHT
    }

    /**下单时间*/
    fun setBuyTime(tsc: LabelCommand, data: String) {
        // Used when the order is not a code single; setCodeSingleTime prints the same time under
        // the other label.
        tsc.addText(BLUE_LEFT_MARGIN, textYIndex, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_1,
            LabelCommand.FONTMUL.MUL_1,
            "下单时间：${data}")
        textYIndex += BLUE_TEXT_LINE_HEIGHT
    }

    /**
    开单时间
     */
    fun setCodeSingleTime(tsc: LabelCommand, data: String) {
        tsc.addText(BLUE_LEFT_MARGIN, textYIndex, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_1,
            LabelCommand.FONTMUL.MUL_1,
            "开码单：${data}")
        textYIndex += BLUE_TEXT_LINE_HEIGHT
    }

    /**
     * 打印标签
     * 正页：true
     * 副页：false
     */
    fun printTag(tsc: LabelCommand, isOriginal: Boolean) {
        // Box starts at 640 − 100 − 48 − 4 − 8 = 480. The text is drawn at double size and the
        // cursor is not advanced.
        var offsetX = (PAPER_WIDTH_POINT_SIZE - 100 - BLUE_RIGHT_MARGIN - 4 - 8)
        tsc.addText(
            offsetX,
            textYIndex,
            LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_2,
            LabelCommand.FONTMUL.MUL_2,
            if (isOriginal) "正页" else "副页"
        )
        // Inverts a 104 × 54 dot area starting 2 dots up and to the left of the text, so the word
        // prints light on dark.
        tsc.addReverse(offsetX - 2, textYIndex - 2, offsetX + 102, textYIndex + 52)
    }

    /**
     * 绘制页码
     */
    fun printOrderPage(tsc: LabelCommand, pageNum: String) {
        // Right-aligned to the right margin using the 24f paint width. The cursor does not move,
        // so the text shares its row with whatever is drawn next.
        val rightMargin = paint.measureText(pageNum)
        tsc.addText(
                (PAPER_WIDTH_POINT_SIZE - rightMargin - BLUE_RIGHT_MARGIN).toInt(),
                textYIndex,
                LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
                LabelCommand.ROTATION.ROTATION_0,
                LabelCommand.FONTMUL.MUL_1,
                LabelCommand.FONTMUL.MUL_1,
                pageNum
        )
    }


    /**
     * 订单备注：
     */
    fun setTscRemark(tsc: LabelCommand, remark: String) {
        tsc.addText(BLUE_LEFT_MARGIN, textYIndex, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_1,
            LabelCommand.FONTMUL.MUL_1,
            "订单备注：${remark}")
        textYIndex += BLUE_TEXT_LINE_HEIGHT
    }

    /**
     * 合计金额
     */
    fun setTscTatal(tsc: LabelCommand, total: String) {
        // Drawn at double size, so it advances 20 dots more than a normal line.
        val totalText = "合计(元)：${total}"
        val textPaint = Paint().apply {
            textSize = 48f
        }
        textPaint.measureText(totalText)
        tsc.addText(BLUE_LEFT_MARGIN, textYIndex, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_2,
            LabelCommand.FONTMUL.MUL_2,
            totalText)
        textYIndex += BLUE_TEXT_LINE_HEIGHT + 20
    }

    /**
     * 订单编号
     */
    fun setTscNumbr(tsc: LabelCommand, number: String) {
        tsc.addText(BLUE_LEFT_MARGIN, textYIndex, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_1,
            LabelCommand.FONTMUL.MUL_1,
            "订单编号：${number}")
        textYIndex += BLUE_TEXT_LINE_HEIGHT
    }


    /**
     * 码单的名称：发货单（普通单），码单：
     */
    fun setTscBillName(tsc: LabelCommand, billName: String) {
        // Centered: half the measured width is subtracted from the paper midpoint 320.
        val measureText = paint.measureText(billName)
        tsc.addText((PAPER_WIDTH_POINT_SIZE / 2 - measureText / 2).toInt(), textYIndex, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_1,
            LabelCommand.FONTMUL.MUL_1,
            billName)
        textYIndex += BLUE_TEXT_LINE_HEIGHT
    }

    /**
     * 店铺名称
     */
    fun setTscTitle(tsc: LabelCommand, title: String) {
        // A 48f paint, double the 24f size, matches the MUL_2 font, so the measured width used for
        // centering fits the doubled title.
        val textPaint = Paint().apply {
            textSize = 48f
        }
        val halfTextWidth = textPaint.measureText(title)
        tsc.addText((PAPER_WIDTH_POINT_SIZE / 2 - halfTextWidth / 2).toInt(), textYIndex, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_2,
            LabelCommand.FONTMUL.MUL_2,
            title)
        textYIndex += BLUE_TEXT_LINE_HEIGHT + 20
    }

    /**
     * 结尾分隔线
     */
    fun setCatData(tsc: LabelCommand) {
        //分离线
        val lineText = "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014"
        val measureText = paint.measureText(lineText)
        Logger.i("打印的宽度是${measureText}" + "总宽度${PAPER_WIDTH_POINT_SIZE}")
        tsc.addText((PAPER_WIDTH_POINT_SIZE / 2  - measureText / 2).toInt(), textYIndex + 80, LabelCommand.FONTTYPE.SIMPLIFIED_CHINESE,
            LabelCommand.ROTATION.ROTATION_0,
            LabelCommand.FONTMUL.MUL_1,
            LabelCommand.FONTMUL.MUL_1,
            lineText)
        // The net advance is 160 − 45 = 115 dots, even though the line itself was placed 80 dots
        // below the cursor.
        textYIndex += 160 - BLUE_TEXT_LINE_HEIGHT
    }


    // 线
    fun setLine(tsc: LabelCommand, height: Int) {
        //添加线
        tsc.addBar(BLUE_LEFT_MARGIN, textYIndex, PAPER_WIDTH_POINT_SIZE - BLUE_LEFT_MARGIN * 2, height)
        // The bar spans from x = 40 across 640 − 80 = 560 dots; height is its thickness in dots,
        // and the cursor then moves a fixed 20 dots whatever the thickness.
        textYIndex += BLUE_LINE_GAP
    }

    /**
     * Counts ASCII digits, ASCII letters and all other characters. Spaces and punctuation fall
     * into the first count, and null input reports three zeros.
     */
    fun getStrCount(str: String?, block: (c: Int, num: Int, en: Int) -> Unit) {
        var chinese = 0
        var en = 0
        var number = 0
        for (char in str.orEmpty().toCharArray()) {
            // Comparisons are on UTF-16 code units, so full-width digits and letters fall into the
            // other-character count.
            if (char.toInt() <= '9'.toInt() && char.toInt() >= '0'.toInt()) {
                number++
            } else if (char.toInt() <= 'z'.toInt() && char.toInt() >= 'a'.toInt() ||
                char.toInt() <= 'Z'.toInt() && char.toInt() >= 'A'.toInt()) {
                en++
            } else {
                chinese++
            }
        }
        // Argument order is other, digits, letters, following the block's parameter order (c, num,
        // en).
        block(chinese, number, en)
    }

    /**
     * Uses the application context, so the toast needs no Activity; Toast itself must be shown
     * from a thread with a Looper, normally the main thread.
     */
    fun toast(msg : String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * The single BlueToothListener slot is filled by registBlueToothListener and cleared by
     * removeBlueToothListener.
     */
    interface BlueToothListener {
        //搜索完成
        fun bleSearchFinish(blues: Map<String, BluetoothDevice>)
    }


}
