/*
 * Exposes native device features to React Native JavaScript as the bridge module "DataModule":
 * toasts, speech, orientation locking, image picking and saving, date and calendar pickers,
 * location, network state, QR codes, HTML printing and linked horizontal scrolling. Most methods
 * hand the request to a helper object and report back through a Callback, a Promise or an emitted
 * event. UI work reads the activity from KtxActivityManger at call time, then moves onto the UI
 * thread or into a UI block. Several results travel back to JavaScript as JSON strings built from
 * string maps.
 */
package com.altelin.reactlib.bridge

import android.Manifest
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Build
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.MutableLiveData

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.uimanager.UIManagerModule
import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper
import com.facebook.react.views.scroll.ReactHorizontalScrollView
import com.tencent.bugly.crashreport.CrashReport
import com.altelin.Ktx
import com.altelin.calendar.CalendarSelectDialog
import com.altelin.calendar.DateSelectUtils
import com.altelin.download.ImageSaveUtils
import com.quatavio.base.ext.toJson
import com.quatavio.base.ext.ToastUtils
import com.altelin.image.ChooseImageUtils
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.maplib.LocationUtlis
import com.altelin.reactlib.R
import com.altelin.reactlib.a4print.A4PrintUtils
import com.altelin.reactlib.utils.KeyboardPlayUtil
import com.altelin.reactlib.zxing.utils.ZXingUtils
import com.altelin.speechlib.SpeechManager
import com.altelin.utils.NetUtils
import com.altelin.utils.PermissionManger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pub.devrel.easypermissions.EasyPermissions

class DataModule(reactContext: ReactApplicationContext?) : BaseModule(reactContext) {
    val callback: Callback? = null

    /**
     * The tag comes from the runtime class's simple name, so a subclass would log under its own
     * name.
     */
    var TAG = javaClass.simpleName

    var rnActionData: MutableLiveData<String> = MutableLiveData<String>()

    @ReactMethod
    fun init(){
        Log.i(TAG,"init: 打印机初始化")
    }

    @ReactMethod
    fun showToast(msg: String?) {
        // A null message from JavaScript is ignored rather than shown as an empty toast.
        msg?.let { ToastUtils.showToast(it) }
    }




    @ReactMethod
    fun threadSdkGrantResult() {
        // Starts crash reporting for the whole application, reading the app id from a string
        // resource. It reads Ktx.app, so the application object must already be set.
        CrashReport.initCrashReport(
            Ktx.app,
            Ktx.app.resources.getString(R.string.bugly_id),
            true
        )
    }

    @ReactMethod
    fun initIFlySpeech() {
        // playTextIfy plays through the same SpeechManager.getInstance() object that this call
        // initializes with the application context.
        SpeechManager.getInstance().init(Ktx.app)
    }

    @ReactMethod
    fun lockToPortrait() {
        // Applies to whichever activity KtxActivityManger reports as current, and the !! throws if
        // there is none.
        KtxActivityManger.currentActivity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    @ReactMethod
    fun lockToLandscape() {
        KtxActivityManger.currentActivity!!.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    @ReactMethod
    fun chooseImage(type: String, num: Int, isMuilt: Boolean, callback: Callback?) {
        // Passes the picker type, maximum count and multi-select flag through, with null as the
        // fourth argument. The JavaScript callback receives the path string that the listener
        // reports.
        ChooseImageUtils.chooseImage(type, num, isMuilt, null, object : ChooseImageUtils.ImageMulitListener {
            override fun imageMulitResult(path: String?) {
                callback?.invoke(path)
            }
        })
    }

    @ReactMethod
    fun playText(msg: String?) {
        Log.i(TAG, "playText: "+msg)
        // isEmpty covers both null and "", so blank text is logged but never played.
        if (TextUtils.isEmpty(msg)) return
        KeyboardPlayUtil.keyboardPlay(msg)
    }

    @ReactMethod
    fun playTextIfy(msg: String?) {
        // Uses the same blank check as playText, but speech goes through SpeechManager instead of
        // KeyboardPlayUtil.
        if (TextUtils.isEmpty(msg)) return
        SpeechManager.getInstance().playText(msg)
    }

    @ReactMethod
    fun selectDate(params: ReadableMap, promise: Promise) {
        val activity = KtxActivityManger.currentActivity
        // The picker needs an activity and the UI thread. With no current activity the block never
        // runs, and the promise is neither resolved nor rejected.
        activity?.runOnUiThread {
            val hashMap = HashMap<String, String>()
            val paramsMap = params.toHashMap()

            // Flattens the JavaScript options into strings and drops null and empty entries.
            // JavaScript numbers arrive from toHashMap as Double, so {"year": 2024, "title": ""}
            // becomes {"year": "2024.0"}.
            paramsMap.forEach {
                val dv = it.value?.toString()
                if (dv != null && dv!="")
                {
                    hashMap[it.key] = dv
                }
            }

            val dateSelectUtils = DateSelectUtils(hashMap)
            // The promise resolves with whatever the picker passes to its callback. Nothing in
            // this method rejects it if no date is chosen.
            dateSelectUtils.showDatePicker {
                promise.resolve(it)
            }
        }
    }

    @ReactMethod
    fun getLocation(promise: Promise){
        Log.i(TAG, "getLocation: ")
        // Resolves once the location helper calls back: a null location gives a null result,
        // otherwise a JSON string of the location fields. The Double coordinates are stored as
        // text, so 31.23 becomes "31.23".
        LocationUtlis.getLocationPosition {
            if (it != null){
                val map = HashMap<String,String>()
                map["latitude"] = it.latitude.toString()
                map["longitude"] = it.longitude.toString()
                map["adCode"] = it.adCode.toString()
                map["address"] = it.address.toString()
                map["aoiName"] = it.aoiName.toString()
                map["buildingId"] = it.buildingId.toString()
                map["cityCode"] = it.cityCode.toString()
                map["city"] = it.city.toString()
                map["country"] = it.country.toString()
                map["coordType"] = it.coordType
                map["description"] = it.description
                map["district"] = it.district
                map["floor"] = it.floor
                map["locationDetail"] = it.locationDetail
                map["poiName"] = it.poiName
                map["province"] = it.province
                map["street"] = it.street
                map["streetNum"] = it.streetNum
                promise.resolve(map.toJson())
            }else{
                promise.resolve(null)
            }
        }

    }


    /**
     * JavaScript reaches this module through NativeModules under this name.
     */
    override fun getName(): String {
        return "DataModule"
    }

    @ReactMethod
    fun selectCalendarData(params: ReadableMap, promise: Promise) {
        val activity = KtxActivityManger.currentActivity
        // The same thread and missing-activity rule as selectDate applies here.
        activity?.runOnUiThread {
            val hashMap = HashMap<String, String>()
            val paramsMap = params.toHashMap()

            // Flattens the options in the same way as selectDate, dropping null and empty values.
            paramsMap.forEach {
                val dv = it.value?.toString()
                if (dv != null && dv!="")
                {
                    hashMap[it.key] = dv
                }
            }
            Log.i(TAG, "selectCalendarData: ${hashMap.toJson()}")

            // Re-reads the current activity inside the UI-thread block and hosts the dialog on
            // that activity.
            KtxActivityManger.currentActivity?.let { inResult->
                //日历选择弹框
                val dialog = CalendarSelectDialog(inResult,hashMap)
                dialog.setListener(object : CalendarSelectDialog.SelectCalendarListener{
                    override fun selectDate(startDate: String, endDate: String) {
                        // Resolves with a native map of startDate and endDate, not a JSON string.
                        // A React Native promise settles only once, so later selections from the
                        // same dialog do not reach JavaScript.
                        val map = Arguments.createMap()
                        map.putString("startDate",startDate)
                        map.putString("endDate",endDate)
                        promise.resolve(map)
                        Log.i(TAG, "selectDate: ${startDate+"------"+endDate}")
                    }
                })
                dialog.show()
            }
        }
    }

    @ReactMethod
    fun checkNetConnect(){
        // Nothing is returned to the caller; the state is reported as an event instead. The check
        // runs on the IO dispatcher, then logging and sending resume on Main.
        GlobalScope.launch(Dispatchers.Main) {
            val map = HashMap<String,String>()
            withContext(Dispatchers.IO){
                if (!NetUtils.isConnect){
                    map["isConnect"] = "0"
                }else{
                    map["isConnect"] = "1"
                }
            }
            Log.i(TAG, "checkNetConnect: ${map.toJson()}")
            // Emits through the DataModule instance registered with RNModuleManager. The payload
            // is JSON with a single isConnect entry: "1" when connected and "0" otherwise.
            RNModuleManager.getInstance().getModule(DataModule::class.java).sendEvent("APP_NET_CONNECT_STATE_CHANGE",map.toJson())
        }
    }


    @ReactMethod
    fun createQRCodeWithLogo(content: String?, size:Int = 500,logo:String?,promise: Promise) {
        if (logo.isNullOrEmpty()){
            val qrCodeWithLogo = ZXingUtils.createQRImage(content, size)
            // Both branches resolve with the same shape: JSON holding the saved file's path and
            // the bitmap's base64 text.
            val savePath = ImageSaveUtils.getInstance().saveBitmap(qrCodeWithLogo, "tempQrCode.png", false)
            val map = HashMap<String,String>()
            map["path"] = savePath
            map["base64"] = ChooseImageUtils.bitmapToBase64(qrCodeWithLogo)
            promise.resolve(map.toJson())
        }else{
            // Loads the logo through Glide from the drawable id that ResourceDrawableIdHelper
            // resolves from the name. submit() starts the request without a view target, and the
            // listener settles the promise.
            Glide.with(Ktx.app).asBitmap().addListener(object : RequestListener<Bitmap> {
                // Returning true marks the failure as handled; the promise is rejected on this
                // path.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    isFirstResource: Boolean
                ): Boolean {
                    promise.reject("LOGO_LOAD_FAILED", e)
                    return true
                }

                override fun onResourceReady(
                    resource: Bitmap?,
                    model: Any?,
                    target: Target<Bitmap>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {

                    // Builds the code with the loaded logo at the requested size, then saves and
                    // encodes it exactly as the plain branch does.
                    val qrCodeWithLogo = ZXingUtils.createQRCodeWithLogo(content, size,resource!!)

                    val savePath = ImageSaveUtils.getInstance().saveBitmap(qrCodeWithLogo, "tempQrCode.png", false)
                    val map = HashMap<String,String>()
                    map["path"] = savePath
                    map["base64"] = ChooseImageUtils.bitmapToBase64(qrCodeWithLogo)
                    promise.resolve(map.toJson())
                    // Returning true consumes the result, so Glide does not pass it on to the
                    // target.
                    return true
                }

            }).load(
                ResourceDrawableIdHelper.getInstance()
                    .getResourceDrawableId(Ktx.app, logo)
            ).submit()
        }
    }

    @ReactMethod
    fun saveImage(base64:String,promise: Promise){
        // From API 33 storage access is split into media permissions, so the requested group
        // depends on the platform level. Older levels ask for external storage read and write.
        val permissionGroup = if (Build.VERSION.SDK_INT >= 33) {
            arrayOf(
                Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO
            )
        } else arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        // Every permission in the group must already be held. The check runs against the first
        // activity that KtxActivityManger tracks.
        if (EasyPermissions.hasPermissions(KtxActivityManger.getFirstActivity()!!, *permissionGroup)){
            ImageSaveUtils.getInstance().saveBase64(base64){
                // A null or empty result from the save counts as failure and rejects with a fixed
                // message. Any other value is resolved to JavaScript.
                if (it.isNullOrEmpty()){
                    promise.reject("保存失败")
                }else{
                    promise.resolve(it)
                }

            }
        }else{
            // Registered under request code 1000, the same code that requestPermission uses below,
            // and before that request is sent.
            PermissionManger.addPermissionListener(1000,object : PermissionManger.PermissionListener {
                override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
                    // After a grant, the save and its result handling repeat the already-granted
                    // path.
                    ImageSaveUtils.getInstance().saveBase64(base64){
                        if (it.isNullOrEmpty()){
                            promise.reject("保存失败")
                        }else{
                            promise.resolve(it)
                        }

                    }
                }

                // On denial a toast is shown and the promise is rejected.
                override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
                    ToastUtils.showToast("获取权限失败")
                    promise.reject("获取权限失败")
                }
            })
            PermissionManger.requestPermission(1000, permissionGroup)
        }

    }


    @ReactMethod
    fun doHTMLPrint(url:String,printConfig: ReadableMap,data:ReadableMap,promise: Promise){
        Log.i(TAG, "doHTMLPrint: $url")
        try {

            // The promise resolves true once the print callback fires. An exception thrown here is
            // logged, and the promise is rejected.
            A4PrintUtils.doHTMLPrint(url,printConfig,data){
                promise.resolve(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            promise.reject("PRINT_FAILED", e)
        }
    }

    @ReactMethod
    fun linkScrollView(reactTag1: Int, reactTag2: Int) {
        // UIManagerModule is needed to turn the React tags into native views.
        val uiManager = reactApplicationContext
            .getNativeModule(
                UIManagerModule::class.java
            )
        // The UI block runs on the UI thread with the native view hierarchy, where both tags
        // resolve. Each tag must name a ReactHorizontalScrollView, or the cast throws.
        uiManager!!.addUIBlock { nativeViewHierarchyManager ->
            val viewA =
                nativeViewHierarchyManager.resolveView(reactTag1) as ReactHorizontalScrollView
            val viewB =
                nativeViewHierarchyManager.resolveView(reactTag2) as ReactHorizontalScrollView
            // View.setOnScrollChangeListener exists only from API 23, so on older devices the two
            // views stay unlinked.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Each view copies its offset to the other. The echo stops after one step because
                // scrollTo on a view already at that position reports no change. For example, A
                // moves to x=120, B scrolls to 120, and B's listener then scrolls A to 120, where
                // it already is.
                viewA.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    viewB.scrollTo(scrollX, scrollY)
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewB.setOnScrollChangeListener { v, scrollX, scrollY, oldScrollX, oldScrollY ->
                    viewA.scrollTo(scrollX, scrollY)
                }
            }
        }
    }


}
