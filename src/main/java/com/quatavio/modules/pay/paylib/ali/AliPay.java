/*
 * Runs an Alipay payment off the main thread and reports its outcome to a PayCallback on the main
 * thread. pay() starts a new thread that calls PayTask.payV2 with the order string, wraps the
 * returned map in a Message and sends it to PayHandler, which is bound to the main looper.
 * PayHandler builds a PayResult and calls onSuccess only when resultStatus equals "9000",
 * otherwise onError. The single instance holds one callback, so setPayCallback should come before
 * pay and applies to every later payment.
 */
package com.quatavio.modules.pay.paylib.ali;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.quatavio.modules.pay.paylib.PayCallback;
import com.quatavio.modules.pay.paylib.PayConfig;
import com.quatavio.modules.pay.paylib.PayResult;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 阿里支付
 */
public class AliPay {
    // 支付宝支付标记
    private static final int SDK_PAY_FLAG = 1;
    // 阿里授权标记
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * Created with the singleton, so every payment result is delivered through this one
     * main-looper handler.
     */
    private final Handler mHandler = new PayHandler(this);

    private PayCallback mPayCallback;

    /**
     * The nested holder class is loaded on the first getInstance() call, which creates the one
     * instance at that point.
     */
    private static class Holder{
        private final static AliPay ourInstance = new  AliPay();

        static AliPay getOurInstance() {
            return ourInstance;
        }
    }

    public static AliPay getInstance(){
        return Holder.getOurInstance();
    }

    /**
     * Keeps only a weak reference to the AliPay, so it does not keep the instance reachable.
     */
    private static class PayHandler extends Handler {
        private final WeakReference<AliPay> outerRef;

        PayHandler(AliPay aliPay) {
            super(Looper.getMainLooper());
            this.outerRef = new WeakReference<AliPay>(aliPay);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            // If the instance has already been collected, the message is dropped without any
            // callback.
            AliPay outer = outerRef.get();
            if (outer == null) {
                return;
            }

            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回的信息
                    String resultStatus = payResult.getResultStatus();

                    PayConfig.log(payResult.toString());

                    // With no callback set, the result is only logged through PayConfig and
                    // otherwise ignored.
                    if(outer.mPayCallback != null){
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            outer.mPayCallback.onSuccess(payResult);
                        } else {
                            outer.mPayCallback.onError(payResult, "支付失败");
                        }
                    }

                    break;
                }
                default:
                    break;
            }
        }

    }

    private AliPay() {
    }

    /**
     * 支付
     *
     * @param orderInfo 订单信息
     */
    public void pay(final Activity activity, final String orderInfo) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                // payV2 blocks until the payment flow returns its result map, so it runs on the
                // thread started below rather than the caller's.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        // 在子线程中调用
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Replaces any earlier callback; results from payments still in progress go to the one set
     * last.
     */
    public void setPayCallback(PayCallback payCallback){
        this.mPayCallback = payCallback;
    }
}
