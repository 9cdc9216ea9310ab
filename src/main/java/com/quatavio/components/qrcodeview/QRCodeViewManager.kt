/*
 * Exposes a QR scanner view to React Native and keeps its camera scanning in step with the hosting
 * activity's lifecycle. Each new view gets a lifecycle observer that stops scanning on pause and,
 * on resume, restarts it only after the QR permission check passes. The flags scanPaused,
 * scanningLibraryResult and dropped on the view are shared by the observer, the commands and the
 * drop handler. A chosen photo is decoded on a coroutine and its text, or an empty string, is sent
 * as the "onScanFinishBlock" event.
 */
package com.quatavio.components.qrcodeview

import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.quatavio.base.image.ChooseImageUtils
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.components.qrcodeview.zxing.utils.ZXingUtils
import com.quatavio.constant.PermissionGroup
import com.quatavio.context.DispatcherTaskScope
import com.quatavio.context.PermissionAction
import com.quatavio.utils.ReactEventUtil
import viewmanagers.QRCodeViewManagerDelegate
import viewmanagers.QRCodeViewManagerInterface
import kotlinx.coroutines.launch

class QRCodeViewManager(val reactContext: ReactContext) : SimpleViewManager<QRCodeView>(), QRCodeViewManagerInterface<QRCodeView> {
    companion object {
        const val REACT_CLASS = "QRCodeView"
        private val TAG = QRCodeViewManager::class.simpleName
    }

    /**
     * The observer is tied to the focused activity, or else the current one, when the view is
     * created. Later lifecycle events from any other activity do not reach it.
     */
    private fun lifecycleEventObserver(mQrCodeView: QRCodeView){
        val activity = (KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity) as AppCompatActivity
        val observer = LifecycleEventObserver { _, event ->
            val view = mQrCodeView
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    // scanPaused makes a repeated pause a no-op, so scanning is ended only once
                    // per pause.
                    if (!view.scanPaused) {
                        view.onViewEndScan()
                        view.scanPaused = true
                    }
                }
                Lifecycle.Event.ON_RESUME -> {
                    if (!view.dropped && view.scanPaused) {
                        // When true, scanning is not restarted on this resume. Only the paused
                        // flag and this flag are cleared.
                        if (!view.scanningLibraryResult) {
                            // stays true only while the callback runs synchronously inside run()
                            var calledSynchronously = true
                            // The callback may run inside run() when no prompt is needed, or later
                            // after a prompt. calledSynchronously tells these apart, so scanning
                            // starts at once only in the first case.
                            PermissionAction.run(105, PermissionGroup.QR_CODE) {
                                if (it && calledSynchronously) {
                                    view.onViewBeginScan()
                                    view.scanPaused = false
                                }else if(it){
                                    // wait until the activity has focus again before scanning
                                    val runnable = object:Runnable{
                                        // Checks again every 50 ms until the captured activity is
                                        // focused again. It stops without scanning if the view was
                                        // dropped in the meantime.
                                        override fun run() {
                                            if (view.dropped) return
                                            if (KtxActivityManger.focusedActivity == activity){
                                                view.onViewBeginScan()
                                            }else{
                                                view.postDelayed(this,50)
                                            }
                                        }
                                    }
                                    view.post(runnable)
                                    // The flag is cleared at once, even though scanning starts
                                    // later in the posted runnable.
                                    view.scanPaused = false
                                }else{
                                    // When permission is denied, the flag is still cleared and
                                    // nothing starts. A later pause sets the flag again, so the
                                    // next resume asks again.
                                    view.scanPaused = false
                                }
                            }
                            // Runs after run() returns, so any callback that comes after this
                            // point takes the deferred branch.
                            calledSynchronously = false
                        } else {
                            // A resume after returning from the photo picker does not restart
                            // camera scanning. Both flags are reset so that a later resume behaves
                            // normally.
                            view.scanningLibraryResult = false
                            view.scanPaused = false
                        }
                    }
                }
                else -> {
                }
            }
        }
        // The view keeps the observer and the lifecycle so that removeLifecycleObserver on drop
        // can detach them.
        mQrCodeView.attachLifecycleObserver(observer,activity.lifecycle)
        activity.lifecycle.addObserver(observer)
    }

    private val delegate = QRCodeViewManagerDelegate(this)

    /**
     * The event carries the decoded text. An empty string means no path or no QR code was found.
     */
    private fun sendData(context: ReactContext,data:String?){
        ReactEventUtil.sendEvent(
            context,
            "onScanFinishBlock",
            data
        )
    }
    fun analysisImage(context: ReactContext,qrCodeView: QRCodeView,photoPath: String?){
        if (TextUtils.isEmpty(photoPath)) {
            sendData(context, "")
            return
        }
        // The decode runs on the calling coroutine. A null result still sends "", but the beep and
        // vibration happen only on success.
        val decodedQRCode = ZXingUtils.syncDecodeQRCode(photoPath)
        sendData(context,decodedQRCode ?: "")
        if (decodedQRCode != null) {
            qrCodeView.playBeepSoundAndVibrate()
        }
    }


    override fun getDelegate(): ViewManagerDelegate<QRCodeView?>? = delegate

    override fun getName(): String = REACT_CLASS

    /**
     * scanPaused starts true. When addObserver brings the observer up to an already resumed state,
     * the ON_RESUME branch therefore runs the permission check and starts scanning.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): QRCodeView {
        val view = QRCodeView(reactContext)
        view.scanningLibraryResult = false
        view.scanPaused = true
        lifecycleEventObserver(view)
        return view
    }

    override fun onDropViewInstance(view: QRCodeView) {
        super.onDropViewInstance(view)
        // Setting dropped before ending the scan makes pending focus-wait runnables and later
        // resumes do nothing.
        view.dropped = true
        view.onViewEndScan()
        view.removeLifecycleObserver()
    }

    override fun receiveCommand(qrCodeView: QRCodeView, commandId: String?, args: ReadableArray?) {
        super.receiveCommand(qrCodeView, commandId, args)

        when(commandId){
            "beginScan" -> qrCodeView.onViewBeginScan()
            "endScan" -> qrCodeView.onViewEndScan()
            "scanPhotoLibraryImage" -> {
                // The flag is cleared before the picker opens. The picker's first callback sets
                // it, so the resume after returning skips the restart.
                qrCodeView.scanningLibraryResult = false
                ChooseImageUtils.chooseImage("", 1, false,{
                    qrCodeView.scanningLibraryResult = true
                },object :ChooseImageUtils.ImageListener{
                    override fun imageResult(
                        path: String,
                        base64: String?,
                        resType: String,
                        mimeName: String?
                    ) {
                        // The image is decoded on the single-dispatcher scope instead of in the
                        // picker callback.
                        DispatcherTaskScope.single().launch {
                            analysisImage(reactContext,qrCodeView,path)
                        }
                    }
                }, null)
            }
        }
    }

    /**
     * Forwards the torchMode prop straight to the view.
     */
    @ReactProp(name = "torchMode")
    override fun setTorchMode(qrCodeView: QRCodeView, torchMode: Boolean) {
        qrCodeView.setTorchMode(torchMode)
    }

}
