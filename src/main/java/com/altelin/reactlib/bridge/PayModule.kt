/*
 * Starts an Alipay payment from React Native and reports how it ends as a JavaScript event. aliPay
 * registers this module as the payment callback and then starts payment on the current activity.
 * onSuccess or onError then emits PAY_RESULT with only the fixed string "success" or "failed". The
 * PayResult and the error text are not passed to JavaScript.
 */
package com.altelin.reactlib.bridge

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.paylib.PayCallback
import com.altelin.paylib.PayResult
import com.altelin.paylib.ali.AliPay
import com.altelin.reactlib.constant.RnEvent

/**
 * description : 支付
 */
class PayModule(reactContext: ReactApplicationContext) : BaseModule(reactContext), PayCallback {
    override fun getName(): String {
        return "PayModule"
    }

    @ReactMethod
    fun aliPay(
        orderInfo: String
    ) {
        // The callback is set before pay runs, so a result that arrives right after pay starts
        // still reaches this module.
        AliPay.getInstance().setPayCallback(this)
        AliPay.getInstance().pay(KtxActivityManger.currentActivity, orderInfo)
    }

    private fun getStringValue(key:String,map:ReadableMap):String{
        return if (!map.hasKey(key)) "" else map.getString(key)
    }

    override fun onSuccess(result: PayResult) {
        sendEvent(RnEvent.PAY_RESULT, "success")
    }

    override fun onError(result: PayResult, e: String) {
        sendEvent(RnEvent.PAY_RESULT, "failed")

    }
}
