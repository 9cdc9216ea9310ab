/*
 * Loads an HTML page into an off-screen WebView, passes it print settings and data through a
 * JavaScript call once the page finishes, and then sends the rendered page to the Android print
 * service as an A4 job. doHTMLPrint runs its work in coroutines on the main thread, so creating
 * the WebView, handling the page callbacks and starting the print job all happen one after another
 * on one thread. The isPrint flag, shared by those callbacks, limits printing to the first
 * finished load. The caller's callback runs on every finished load and on every load error.
 */
package com.altelin.reactlib.a4print

import android.annotation.SuppressLint
import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.facebook.react.bridge.ReadableMap
import com.quatavio.base.ext.toJson
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.reactlib.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import unnamed.WebViewLoadInterface

object A4PrintUtils {

    var TAG = javaClass.simpleName

    @SuppressLint("SetJavaScriptEnabled")
    fun  doHTMLPrint(url: String, printConfig: ReadableMap, data: ReadableMap, callBack: () -> Unit) {
        // The !! throws right away, before any coroutine starts, if no activity is available.
        val activity = KtxActivityManger.getFirstActivity()!!
        // The page-finished callback and every coroutine it launches share this flag. They all run
        // on the main thread, so no locking is used.
        var isPrint = false
        // A WebView must be created and used on the UI thread.
        GlobalScope.launch(Dispatchers.Main) {
            Log.i(TAG, "doHTMLPrint: 准备打印时间" + System.currentTimeMillis());
            try {
                val webView = WebView(activity)
                webView.settings.javaScriptEnabled = true;
                webView.settings.javaScriptCanOpenWindowsAutomatically = true
                webView.addJavascriptInterface(WebViewLoadInterface(object :
                    WebViewLoadInterface.LoadCallBack {
                    override fun loadFull(msg: String?) {
                    }
                }), "android");
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        Log.i(TAG, "doHTMLPrint: 55");
                        Log.i(TAG, "doHTMLPrint: 页面加载完成" + System.currentTimeMillis())
                        Log.i(TAG, "执行$url");
                        // Calls the page's obtainRawData function with both maps as JSON, so
                        // config {"a":1} and data {"b":2} give obtainRawData({"a":1},{"b":2}).
                        webView.evaluateJavascript(
                            "javascript:obtainRawData(" + printConfig.toHashMap()
                                .toJson() + "," + data.toHashMap()
                                .toJson() + ")",
                            null
                        )
                        // This coroutine is queued after the JavaScript call, so the print adapter
                        // is built only after this callback returns.
                        GlobalScope.launch(Dispatchers.Main) {
                            callBack.invoke();
                            // Print only once, even if the page finishes loading again
                            if (isPrint) {
                                return@launch
                            }
                            isPrint = true;
                            try {
                                Log.d("执行", "$url")
                                val printManager =
                                    activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
                                val jobName =
                                    activity.getString(R.string.app_name) + "Document"
                                val printAdapter = webView.createPrintDocumentAdapter()
                                val builder = PrintAttributes.Builder()
                                // Uses the A4 media size with zero minimum margins.
                                builder.setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                                builder.setMinMargins(PrintAttributes.Margins(0, 0, 0, 0));
                                val printJob = printManager.print(jobName, printAdapter, builder.build())
                                printJob.restart();
                                Log.i(TAG, "doHTMLPrint: 开始打印22时间" + System.currentTimeMillis())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                        return false
                    }

                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        super.onReceivedError(view, request, error)
                        // This runs for each failed resource request, so the callback can fire
                        // more than once for a single load.
                        callBack.invoke();
                    }
                }
                webView.loadUrl(url);
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
