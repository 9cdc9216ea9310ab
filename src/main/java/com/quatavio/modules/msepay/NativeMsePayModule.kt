/*
 * Connects JavaScript to the MsePay SDK for two payment paths: a webview payment started from a
 * URL, and a QR scan that opens ScanQRActivity and passes the scanned code to the SDK. initMsePay
 * must run first so that msePayAPI exists. The module registers itself as an activity listener so
 * that onActivityResult can settle the scan promise held in currentPromise, which keeps at most
 * one scan pending.
 */
package com.quatavio.modules.msepay

import msepaysdk.MsePayApi
import msepaysdk.MsePayApiFactory
import msepaysdk.PayBitmapHolder
import msepaysdk.WebviewPayRequest
import msepayres.MsePayResources
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.quatavio.NativeMsePayModuleSpec
import com.quatavio.R
import com.quatavio.base.lifecycle.KtxActivityManger

@ReactModule(name = "NativeMsePayModule")
class NativeMsePayModule(val reactContext: ReactApplicationContext) :
  NativeMsePayModuleSpec(reactContext), ActivityEventListener {

  private val TAG = NativeMsePayModule::class.simpleName

  private var currentPromise: Promise? = null
  private var msePayAPI: MsePayApi? = null
  private var mseAppId: String? = null

  init {
    reactContext.addActivityEventListener(this)
  }

  override fun initMsePay(msepayAppid: String?, promise: Promise?) {
    val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
    // The id comes from the argument if given, or else from the msepay_appid string of the focused
    // or current activity.
    val appId = msepayAppid ?: activity?.resources?.getString(R.string.msepay_appid)
    // The client is rebuilt only when none exists or the id changes, so two calls with the same id
    // reuse one client.
    if (msePayAPI == null || mseAppId == null || mseAppId != appId) {
      msePayAPI = MsePayApiFactory.create(activity, appId, false)
      mseAppId = appId
    }
    promise?.resolve("")
  }

  override fun startQrCodeScanPay(promise: Promise?) {
    val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
    // A scan that is still waiting is rejected with CANCELLED before the new promise replaces it,
    // so only the latest scan is answered.
    currentPromise?.reject("CANCELLED", "New QR scan started")
    currentPromise = promise
    activity?.startActivityForResult(Intent(activity, ScanQRActivity::class.java), QR_CODE_SCAN)
  }

  override fun startOpenWebviewPay(url: String?, promise: Promise?) {
    if (url == null) {
      promise?.reject("NULL_URL", "url 不能为空")
      return
    }
    if (msePayAPI == null) {
      promise?.reject("NOT_INIT", "请先调用 initMsePay")
      return
    }
    val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
    // The arrow image is decoded from the activity's resources and wrapped in a PayBitmapHolder,
    // which the webview request requires.
    val bitmap: Bitmap? = BitmapFactory.decodeResource(
      activity?.resources,
      MsePayResources.msepay_arrow
    )
    val payBitmap = PayBitmapHolder().also { it.setBitmap(bitmap) }
    val request = WebviewPayRequest(url, payBitmap)
    // The promise resolves from the SDK callback with the numeric retCode and the result as a
    // string map.
    msePayAPI?.startWebviewPay(request) { retCode, result ->
      promise?.resolve(WritableNativeMap().apply {
        putInt("retCode", retCode)
        putMap("result", resultToMap(result))
      })
    }
  }

  private fun resultToMap(result: Map<String, Any>?): ReadableMap {
    // Each value is stored through toString, and a null result gives an empty map.
    return WritableNativeMap().apply {
      result?.forEach { (key, value) -> putString(key, value.toString()) }
    }
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Other request codes are ignored and leave currentPromise untouched.
    if (requestCode == QR_CODE_SCAN) {
      val promise = currentPromise
      // The field is cleared before any outcome is handled, so a later scan cannot reject a
      // promise that has already settled.
      currentPromise = null
      if (resultCode == Activity.RESULT_OK) {
        val code = data?.getStringExtra("result")
        if (code != null) {
          // A scanned code with no client rejects with NOT_INIT instead of being dropped.
          if (msePayAPI == null) {
            promise?.reject("NOT_INIT", "请先调用 initMsePay")
            return
          }
          // The promise is taken when the result arrives, not when the SDK callback fires.
          msePayAPI?.handleResult(code) { retCode, result ->
            if (promise != null) {
              promise.resolve(WritableNativeMap().apply {
                putInt("retCode", retCode)
                putMap("result", resultToMap(result))
              })
            }
          }
          return
        } else {
          // 无扫码结果：resolve retCode 0，不带 result
          promise?.let {
            val map = WritableNativeMap().apply { putInt("retCode", 0) }
            it.resolve(map)
          }
        }
      } else {
        // A cancelled or failed scan resolves rather than rejects, with retCode set to the
        // activity result code; for example, RESULT_CANCELED gives retCode 0.
        promise?.let {
          val map = WritableNativeMap().apply { putInt("retCode", resultCode) }
          it.resolve(map)
        }
      }
    }
  }

  override fun onNewIntent(intent: Intent) = Unit

  companion object {
    /**
     * Request code that onActivityResult matches to recognise the scan result.
     */
    private const val QR_CODE_SCAN = 0x6A
  }
}
