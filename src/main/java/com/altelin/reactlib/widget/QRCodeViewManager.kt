/*
 * Exposes a native QR-scanning view to React Native. When a view is created it is tied to the
 * current activity's lifecycle for resume and pause, the torchMode prop switches its light, and
 * numbered commands from JS start or stop animation and scanning, pick a gallery image, or tear
 * the view down. A picked image is decoded off the main thread, and the text found is sent to JS
 * as an "onScanFinishBlock" event through DataModule. Each view's observer is kept in a map so the
 * onDestroy command or React dropping the view can detach it.
 */
package com.altelin.reactlib.widget

import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp
import com.altelin.image.ChooseImageUtils
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.reactlib.bridge.DataModule
import com.altelin.reactlib.bridge.RNModuleManager
import com.altelin.reactlib.zxing.utils.ZXingUtils
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QRCodeViewManager : SimpleViewManager<QrCodeView>() {
    private val TAG = "QRCodeViewManager"
    /**
     * Command ids that getCommandsMap exposes to JS and receiveCommand switches on, so each value
     * must stay distinct.
     */
    private val START_ANNIMATION = 1
    private val STOP_ANNIMATION = 2
    private val START_SCAN = 3
    private val STOP_SCAN = 4
    private val SCARN_PHOTO_LIBRARY_IMAGE = 5

    private val ON_DESTROY = 6;

   /**
    * Each view's observer with the lifecycle it was added to, removed by ON_DESTROY or when the
    * view is dropped.
    */
   private val observers = HashMap<QrCodeView, Pair<Lifecycle, LifecycleEventObserver>>()
    override fun createViewInstance(reactContext: ThemedReactContext): QrCodeView {
        val mQRCodeView: QrCodeView = QrCodeView(reactContext)
        lifecycleEventObserver(mQRCodeView)
        return mQRCodeView
    }

    override fun getName(): String {
        return "QRCodeView"
    }

    override fun onDropViewInstance(view: QrCodeView) {
        super.onDropViewInstance(view)
        // Returns null if the onDestroy command already detached this view's observer, so the
        // observer is removed at most once.
        observers.remove(view)?.let { (lifecycle, observer) -> lifecycle.removeObserver(observer) }
    }

    override fun onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy()
    }


    @ReactProp(name = "torchMode")
    fun torchMode(qrCodeView: QrCodeView, torchMode: Boolean) {
        if (torchMode) {
            qrCodeView.lightOn()
        } else {
            qrCodeView.lightOff()
        }
    }

    /**
     * JS looks up these names, misspellings included, and passes the matching int back to
     * receiveCommand, so renaming a key breaks JS callers.
     */
    override fun getCommandsMap(): MutableMap<String, Int>? {
        return HashMap<String, Int>().apply {
            this["startAnnimation"] = START_ANNIMATION
            this["stopAnnimation"] = STOP_ANNIMATION
            this["startScan"] = START_SCAN
            this["stopScan"] = STOP_SCAN
            this["scarnPhotoLibraryImage"] = SCARN_PHOTO_LIBRARY_IMAGE
            this["onDestroy"] = ON_DESTROY
        }
    }

    override fun receiveCommand(qrCodeView: QrCodeView, commandId: Int, args: ReadableArray?) {
        super.receiveCommand(qrCodeView, commandId, args)
        when (commandId) {
            START_ANNIMATION -> {
                Log.i(TAG, "START_ANNIMATION")
                qrCodeView.startAnimation()
            }
            STOP_ANNIMATION -> {
                Log.i(TAG, "STOP_ANNIMATION")
                qrCodeView.stopAnimation()
            }
            START_SCAN -> {
                Log.i(TAG, "START_SCAN")
                qrCodeView.startScan()
            }
            STOP_SCAN -> {
                Log.i(TAG, "STOP_SCAN")
                qrCodeView.stopScan()
            }
            // Opens the image chooser for a single image and passes the chosen path to
            // analysisImage.
            SCARN_PHOTO_LIBRARY_IMAGE -> ChooseImageUtils.chooseImage(
                "",
                1,
                false,
                object : ChooseImageUtils.ImageListener {
                    override fun imageResult(
                        path: String,
                        base64: String?,
                        resType: String?,
                        mimeName: String?
                    ) {
                        analysisImage(path)
                    }
                },
                null
            )
            ON_DESTROY -> {
                Log.i(TAG, "ON_DESTROY")
                // Detaching before onDestroy stops later resume or pause events from reaching a
                // destroyed view.
                observers.remove(qrCodeView)?.let { (lifecycle, observer) -> lifecycle.removeObserver(observer) }
                qrCodeView.onDestroy()
            }




        }
    }

    private fun  lifecycleEventObserver(mQrCodeView: QrCodeView){
        // The cast throws if there is no current activity or it is not an AppCompatActivity.
        val  activity =KtxActivityManger.getCurrentActivity() as AppCompatActivity
        val observer  = LifecycleEventObserver { source, event ->
            when(event){
                Lifecycle.Event.ON_RESUME->{
                    mQrCodeView.onResume();
                }
                Lifecycle.Event.ON_PAUSE->{
                    mQrCodeView.onPause()
                }
            }
        }
         // Stored before registering, so the pair is in the map even if an event is dispatched
         // during addObserver.
         observers[mQrCodeView] = Pair(activity.lifecycle, observer)
         // When the activity is already resumed, addObserver replays events up to ON_RESUME at
         // once, so the new view gets onResume immediately.
         activity.lifecycle.addObserver(observer);
    }

    companion object {
        fun analysisImage(photoPath: String) {
            // An empty path still answers JS with an empty event.
            if (TextUtils.isEmpty(photoPath)) {
                sendData("")
                return
            }
            // GlobalScope is not bound to any view, so decoding finishes and may send an event
            // even after the view is destroyed.
            GlobalScope.launch {
                val data = withContext(Dispatchers.IO) {
                    return@withContext ZXingUtils.syncDecodeQRCode(photoPath)
                }
                withContext(Dispatchers.Main) {
                    // A blank decode result sends nothing, unlike the empty-path case, so JS gets
                    // no event when no code is found.
                    if (data.isNotBlank()) {
                        sendData(data)
                    }
                }

            }
        }

        internal fun sendData(data: String) {
            RNModuleManager.getInstance().getModule(DataModule::class.java).sendEvent("onScanFinishBlock", data)
        }
    }

}
