/*
 * Exposed to LiteWebViewActivity's page script, it parses each posted JSON message and closes the
 * activity when method is "MicroPay.closeWindow"; any other method is ignored and malformed JSON
 * is only logged.
 */
package com.tencent.msepay.sdk.jsbridge;

import payment.client.Logger;

import android.webkit.JavascriptInterface;

import com.tencent.msepay.sdk.activity.LiteWebViewActivity;

import org.json.JSONObject;

public class LiteJsBridge {

    private static final String TAG = "b";
    private final LiteWebViewActivity activity;

    public LiteJsBridge(LiteWebViewActivity activity) {
        this.activity = activity;
    }

    public void closeWindow() {
        activity.finish();
    }

    /**
     * 接收页面事件
     *
     * @param message 事件消息
     */
    @JavascriptInterface
    public void postMessage(String message) {
        Logger.logInfo(TAG, "postMessage, message = " + message);
        try {
            JSONObject content = new JSONObject(message);
            String method = content.getString("method");
            if (method.equals("MicroPay.closeWindow")) {
                closeWindow();
            }
        } catch (Exception e) {
            Logger.logException(TAG, e, "postMessage");
        }
    }
}
