/*
 * Exposes loadFull to JavaScript running in a WebView. The page calls it when its scripts finish,
 * and the message is logged and forwarded to the LoadCallBack given at construction.
 */
package com.quatavio.modules.data.a4print

import android.util.Log
import android.webkit.JavascriptInterface

/**
 *
 * @Description:    这个是用于在webview 访问的网页做回调的接口，webview加载完成之后会调用 加载的js 执行完成 这里需要回调 页面加载完成
 */
class WebViewLoadInterface(var callBack: LoadCallBack) {

    var TAG = WebViewLoadInterface::class.java.simpleName

    @JavascriptInterface
    fun loadFull(msg: String?) {
        Log.i(TAG, "loadFull: $msg")
        if (callBack != null){
            callBack?.loadFull(msg)
        }
    }

    interface LoadCallBack {
        fun loadFull(msg: String?)
    }
}
