/*
 * Connects a JavaScript payment request to the AliPay library and reports the outcome twice: once
 * by settling the stored promise and once by emitting a PAY_RESULT event. aliPay stores the
 * promise and registers this module as the callback before paying. onSuccess or onError then
 * settles that promise and clears it.
 */
package com.quatavio.modules.pay

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.quatavio.NativePayModuleSpec
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.modules.pay.paylib.PayCallback
import com.quatavio.modules.pay.paylib.PayResult
import com.quatavio.modules.pay.paylib.ali.AliPay
import com.quatavio.utils.ReactEventUtil

@ReactModule(name = "NativePayModule")
class NativePayModule(val reactContext: ReactApplicationContext) :
    NativePayModuleSpec(reactContext), PayCallback {

    private var pendingPayPromise: Promise? = null

    override fun aliPay(orderInfo: String?, promise: Promise?) {
        // Rejects an earlier, still-unsettled request with CANCELLED so that its caller is not
        // left waiting when it is replaced.
        pendingPayPromise?.reject("CANCELLED", "New payment started")
        pendingPayPromise = promise
        AliPay.getInstance().setPayCallback(this)
        AliPay.getInstance().pay(
            KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity,
            orderInfo
        )
    }

    override fun onSuccess(result: PayResult) {
        // Resolves with a map that holds the library's resultStatus and result strings.
        pendingPayPromise?.let { promise ->
            WritableNativeMap().apply {
                putString("resultStatus", result.resultStatus)
                putString("result", result.result)
                promise.resolve(this)
            }
        }
        // Clearing the promise after settling it stops a later callback from settling the same
        // promise again.
        pendingPayPromise = null
        ReactEventUtil.sendEvent(reactContext, "PAY_RESULT", "success")
    }

    override fun onError(result: PayResult, e: String) {
        // Uses the code -1 when the result has no status.
        pendingPayPromise?.reject(result.resultStatus ?: "-1", e)
        pendingPayPromise = null
        ReactEventUtil.sendEvent(reactContext, "PAY_RESULT", "failed")
    }
}
