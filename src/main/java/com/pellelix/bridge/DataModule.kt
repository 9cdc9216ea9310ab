/*
 * Exposes native Android features to React Native JavaScript under the name DataModule: privacy
 * and permission setup, media and file picking, sharing, Bluetooth printing, APK and file
 * downloads, date pickers and config lookup. Most methods hand the work to helper singletons or
 * post EventBus events. Results go back through the Callback or Promise the JS caller supplies.
 * requestMustPermission notifies observers through rnActionData and then runs
 * threadSdkGrantResult, so the map and Mob SDKs are set up by either call.
 */
package com.pellelix.bridge

import android.Manifest
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import com.amap.api.maps.MapsInitializer
import com.pellelix.MainApplication
import com.pellelix.R
import com.pellelix.event.ChooseFileEvent
import com.pellelix.event.OpenFileEvent
import com.pellelix.http.NetworkManager
import com.pellelix.utils.BleManger
import com.pellelix.utils.FileUtils
import com.pellelix.utils.KeyboardPlayUtil
import com.pellelix.utils.StringUtils
import com.pellelix.utils.ToastUtils
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.google.gson.Gson
import com.mob.MobSDK
import com.orhanobut.logger.Logger
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.altelin.Ktx
import com.altelin.calendar.CalendarSelectDialog
import com.altelin.calendar.DateSelectUtils
import com.altelin.download.FileSaveUtils
import com.altelin.download.UpdateService
import com.quatavio.base.ext.toJson
import com.altelin.image.ChooseImageUtils
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.maplib.MapManager
import com.altelin.share.ShareUtils
import com.altelin.utils.PermissionManger
import com.dalrerix.fastlib.utils.ConfigManager
import org.greenrobot.eventbus.EventBus
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import java.io.ByteArrayOutputStream
import java.io.File

class DataModule(reactContext: ReactApplicationContext) : BaseModule(reactContext) {


    companion object {
        const val ON_SCAN_FINISH_BLOCK = "onScanFinishBlock"
        const val MAP_POSITION = "map_position"
        /**
         * Keys starting with this prefix are routed by getCommonData to getConfigData, e.g.
         * "config_host" matches, while "host" alone is ignored.
         */
        private const val TYPE_CONFIG = "config_"
        /**
         * Resolves to "config_host", the only key getConfigData answers.
         */
        private const val DATA_HOST = TYPE_CONFIG + "host"
        /**
         * Value posted on rnActionData so observers can start the default permission request.
         */
        const val RN_ACTION_MUST_PERMISSION = "RN_ACTION_MUST_PERMISSION" //默认权限申请


    }

    var TAG: String = javaClass.simpleName
    /**
     * Written by chooseImage, chooseImageOrVideo and chooseFile. The private setter keeps writes
     * inside this class while others can read it. ChooseFileEvent carries no callback, so this
     * field is the only reference to the file-picking caller's callback held here.
     */
    var callback: Callback? = null
        private set

    /**
     * postValue delivers on the main thread, so it can be called from the bridge thread. If
     * several values are posted before dispatch, observers see only the last one.
     */
    var rnActionData: MutableLiveData<String> = MutableLiveData()


    @ReactMethod
    fun requestMustPermission() {
        Logger.i("请求启动权限0")
        // Signals the permission request first, then submits privacy consent below.
        rnActionData.postValue(RN_ACTION_MUST_PERMISSION)
        //每次直接设置、上传隐私授权状态
        threadSdkGrantResult()
    }

    @ReactMethod
    fun threadSdkGrantResult() {
        // The AMap privacy calls come before MapManager init because the AMap SDK expects its
        // privacy-compliance calls before it is used. Consent is always reported as granted.
        MobSDK.submitPolicyGrantResult(true, null)
        MapsInitializer.updatePrivacyShow(context, true, true)
        MapsInitializer.updatePrivacyAgree(context, true)
        MapManager.getInstance().init(context)
        MapManager.getInstance().setDebug(ConfigManager.getInstance().isDebug)
    }

    @ReactMethod
    fun getCommonData(key: String, callback: Callback?) {
        // An empty key or missing callback returns without a reply, so the JS callback never
        // fires.
        if (StringUtils.isEmpty(key) || callback == null) {
            return
        }
        // Only "config_" keys get an answer. Any other key falls through and the callback is never
        // invoked.
        if (StringUtils.startWith(key, TYPE_CONFIG)) {
            getConfigData(key, callback)
        }

    }


    /**
     * 选择图片
     */
    @ReactMethod
    fun chooseImage(callback: Callback?) {
        // The result is delivered through the local parameter, not this field. Passing "" as the
        // type is what separates this from chooseImageOrVideo, which passes "video".
        this.callback = callback
        ChooseImageUtils.chooseImage("", 1, false,
                object : ChooseImageUtils.ImageListener {
                    override fun imageResult(path: String, base64: String?, resType: String?, mimeName: String?) {
                        callback?.invoke("file://$path",base64,resType,mimeName)
                    }

                }, null)
    }

    /**
     * 选择图片或视频
     */
    @ReactMethod
    fun chooseImageOrVideo(callback: Callback?) {
        this.callback = callback
        ChooseImageUtils.chooseImage("video", 1, false,
                object : ChooseImageUtils.ImageListener {
                    override fun imageResult(path: String, base64: String?, resType: String?, mimeName: String?) {
                        callback?.invoke("file://$path",base64,resType,mimeName)
                    }

                }, null)
    }

    /**
     * 选择文件，
     */
    @ReactMethod
    fun chooseFile(callback: Callback?) {
        this.callback = callback
        // Only the event is posted. The reply depends on whoever handles ChooseFileEvent using the
        // stored callback.
        EventBus.getDefault().post(ChooseFileEvent());
    }

    @ReactMethod
    fun openFile(path: String?) {
        // The path, even if null, is forwarded unchanged to the OpenFileEvent handler.
        EventBus.getDefault().post(OpenFileEvent(path));
    }

    /**
     * 获取文件大小
     */
    @ReactMethod
    fun getFileSize(uri: String?, callback: Callback) {
        // The string is used as a plain filesystem path, and the size is returned synchronously
        // through the callback.
        callback.invoke(FileUtils.getFileSize(File(uri)))
    }

    @ReactMethod
    fun nativeShareFile(url: String?,title:String?,text:String?,platform:String?) {
        // The launcher icon is decoded as the share image, and url serves as both the link and the
        // title link.
        ShareUtils.share(ShareUtils.Builder()
                .setTitle(title).setUrl(url)
                .setText(text).setImgBitmap(BitmapFactory.decodeResource(Ktx.app.resources, R.mipmap.ic_launcher))
                .setTitleUrl(url)
                .setPlatform(platform))
    }

    @ReactMethod
    fun shareMiniProgram(params: ReadableMap) {
        // Any exception, such as a missing key in params, is printed and swallowed, so JS gets no
        // error signal.
        try {
            val miniProgramObject = WXMiniProgramObject()
            miniProgramObject.miniprogramType = 2;
            miniProgramObject.userName = params.getString("wxId")     //小程序原始id
            miniProgramObject.path = params.getString("path");
            miniProgramObject.webpageUrl = params.getString("webpageUrl")                 //兼容低版本的网页链接
            // This value replaces the 2 set above, so the caller's params decide the final type.
            miniProgramObject.miniprogramType = params.getInt("miniprogramType");//正式版:0，测试版:1，体验版:2
            val mediaMessage = WXMediaMessage(miniProgramObject)
            mediaMessage.title = params.getString("title");                   //小程序消息title
            mediaMessage.description = "示例商城"              //小程序消息desc
            // The cover is rendered natively from the name, dateMsg and money entries of params.
            mediaMessage.thumbData = getShareThumb(params)      //小程序消息封面图片，小于128k




            val req = SendMessageToWX.Req()
            req.transaction = "miniProgram"
            req.message = mediaMessage
            // Sent only to a chat session scene.
            req.scene = SendMessageToWX.Req.WXSceneSession    //目前支持会话


            // The WeChat app id is read from string resources each time a share is made.
            val api = WXAPIFactory.createWXAPI(MainApplication.getApplication(),
                    MainApplication.getApplication().resources.getString(R.string.wx_appid))

            api.sendReq(req)

        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Inflates the share layout, fills three text fields from params, and renders it at 250x200 dp
     * into a JPEG at quality 100. Sizes use the system display density. At density 3.0 that gives
     * 750x600 px.
     */
    private fun getShareThumb(params: ReadableMap): ByteArray {
        val view = LayoutInflater
                .from(KtxActivityManger.getFirstActivity())
                .inflate(R.layout.layout_mini_program_share, null)

        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f,
                Resources.getSystem().displayMetrics).toInt()
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f,
                Resources.getSystem().displayMetrics).toInt()

        view.layoutParams = ViewGroup.LayoutParams(width, height)

        val tvName = view.findViewById<TextView>(R.id.tv_name)
        val tvDate = view.findViewById<TextView>(R.id.tv_date)
        val tvMoney = view.findViewById<TextView>(R.id.tv_money)

        tvName.text = params.getString("name")
        tvDate.text = params.getString("dateMsg")
        tvMoney.text = params.getString("money")

        // Turning the drawing cache on and clearing any old cache makes getDrawingCache build a
        // fresh bitmap from the current layout.
        view.drawingCacheEnabled = true
        view.destroyDrawingCache()
        //测量View的宽高
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        // Measuring with UNSPECIFIED lets children size themselves. This layout call then fixes
        // the bounds that decide the size of the cached bitmap.
        view.layout(0, 0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f,
                        Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f,
                        Resources.getSystem().displayMetrics).toInt())
        val measuredWidth = view.measuredWidth
        val measuredHeight = view.measuredHeight
        val bitmap = view.getDrawingCache()
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        // The bitmap is recycled only after its bytes are written to baos, so the returned array
        // stays valid.
        bitmap.recycle()
        val result = baos.toByteArray()
        try {
            baos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Renders the same layout without filling the text fields. Layout params are assigned after
     * layout, and the measured size is logged next to the target size.
     */
    private fun getShareThumb2(params: ReadableMap): ByteArray {
        val view = LayoutInflater
                .from(KtxActivityManger.getFirstActivity())
                .inflate(R.layout.layout_mini_program_share, null)

        view.drawingCacheEnabled = true
        view.destroyDrawingCache()
        //测量View的宽高
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

        view.layout(0, 0,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f,
                        Resources.getSystem().displayMetrics).toInt(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f,
                        Resources.getSystem().displayMetrics).toInt())
        val width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250f,
                Resources.getSystem().displayMetrics).toInt()
        val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200f,
                Resources.getSystem().displayMetrics).toInt()
        view.setLayoutParams(ViewGroup.LayoutParams(width, height));

        Log.i(TAG, "getShareThumb: "+view.measuredWidth+"-----"+view.measuredHeight)
        Log.i(TAG, "getShareThumb: "+width+"-----"+height)

        val bitmap = view.getDrawingCache()
        val baos = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        bitmap.recycle()
        val result = baos.toByteArray()
        try {
            baos.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }




    @ReactMethod
    fun saveUserAccout(json: String?) {
    }

    @ReactMethod
    fun linkBlueTooth(name: String?, address: String?) {
        // address must not be null, because the !! throws otherwise; name is passed on as is.
        BleManger.linkBluetooth(name, address!!)
    }

    @ReactMethod
    fun getBlueLinkInfo(): Unit? {
        BleManger.setConnDeviceInfo()
        return Unit
    }

    @ReactMethod
    fun scanBlueToothList() {
        BleManger.searchBlueTooth()
    }

    /**
     * pageNum must be a numeric string, e.g. "3" becomes 3, or toInt throws. true only means the
     * print data was handed to a linked device; false means no device link.
     */
    @ReactMethod
    fun printOrder(orderJson: String?, pageNum: String, callback: Callback) {
        if (BleManger.isLinkBlue()) {
            BleManger.printOrderData(orderJson!!, pageNum.toInt())
            callback.invoke(true)
        } else {
            callback.invoke(false)
        }
    }


    @ReactMethod
    fun downloadApk(url: String?, content: String?, isMust: Boolean?, isMastHint: Boolean?) {
        Log.i(TAG, "downloadApk: ")
        // The update service gets every argument, including nulls, through the intent built by
        // UpdateService.
        context.startService(UpdateService.getUpdateIntent(context, url, content, isMust, isMastHint))
    }

    /**
     * 写入数据到文件
     */
    @ReactMethod
    fun downloadFileWithUrl(url: String,fileName:String, callback: Callback?) {
        // With no activity nothing happens, and the callback is never invoked.
        val activity = KtxActivityManger.getFirstActivity()
        if (activity != null) {
            // Request code 108 links this request to the listener registered just below under the
            // same code.
            val request: PermissionRequest = PermissionRequest.Builder(activity, 108,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
                    .build()

            // The listener is registered before the request is made, so the permission result can
            // find it.
            PermissionManger.addPermissionListener(108, object : PermissionManger.PermissionListener {
                override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
                    // On success the callback receives the saved path and a message containing
                    // that path.
                    FileSaveUtils.downloadFileToPublic(url,fileName){filePath->
                        callback?.invoke(filePath,"文件已下载到$filePath")
                    }
                }

                override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
                    // On denial only a toast is shown, and the callback is not invoked.
                    ToastUtils.toast("获取权限失败")
                }
            })
            EasyPermissions.requestPermissions(request)
        }
    }
     @ReactMethod
    fun playText(msg:String?){
         // Null or empty text is skipped, so nothing is played.
         if (TextUtils.isEmpty(msg)){
             return
         }
         KeyboardPlayUtil.keyboardPlay(msg)
     }

    @ReactMethod
    fun selectDate(params: ReadableMap, promise: Promise) {
        // Flattens params to strings and drops null values and values whose text is empty. Numbers
        // from toHashMap arrive as Double, so {"mode": 1} becomes "1.0".
        val maps = HashMap<String, String>()
        val paramMap = params.toHashMap()
        val sets = paramMap.entries
        for (entry in sets) {
            if (entry.value == null) {
                continue
            }
            val stringValue = entry.value.toString()
            if ("" == stringValue) {
                continue
            }
            maps[entry.key] = stringValue
        }
        val utils = DateSelectUtils(maps)
        // The promise resolves with whatever value the picker passes to this lambda.
        utils.showDatePicker { data ->
            promise.resolve(data)
        }
    }

    @ReactMethod
    fun selectCalendarData(params: ReadableMap, promise: Promise) {
        // Uses the same filtering as selectDate before the map is passed to the dialog.
        val maps = HashMap<String, String>()
        val paramMap = params.toHashMap()
        val sets = paramMap.entries
        for (entry in sets) {
            if (entry.value == null) {
                continue
            }
            val stringValue = entry.value.toString()
            if ("" == stringValue) {
                continue
            }
            maps[entry.key] = stringValue
        }
        Log.i(TAG, "selectCalendarData: ${toJson(maps)}")
        val instance = KtxActivityManger.getCurrentActivity()
        // Without a current activity no dialog opens, and the promise is never settled.
        if (instance != null) {
            val dialog = CalendarSelectDialog(instance, maps)
            dialog.setListener(object : CalendarSelectDialog.SelectCalendarListener{
                override fun selectDate(startDate: String, end: String) {
                    val map: WritableMap = Arguments.createMap()
                    map.putString("startDate", startDate)
                    map.putString("endDate", end)
                    // Resolves with {startDate, endDate} taken from the dialog's selection.
                    promise.resolve(map)
                    Log.i(TAG, "selectDate: $startDate------$end")
                }
            })
            dialog.show()
        }
    }


    private fun getConfigData(key: String, callback: Callback) {
        // Only "config_host" produces a reply, e.g. {"host":"<current base url>"} as a JSON
        // string. Other config keys get no callback.
        if (key == DATA_HOST) {
            val hostMap: MutableMap<String, String> = HashMap(1)
            hostMap["host"] = NetworkManager.getInstance().getUrl()
            callback.invoke(Gson().toJson(hostMap))
        }
    }

    override fun getName(): String {
        // JS reaches this module by this name.
        return "DataModule"
    }


}
