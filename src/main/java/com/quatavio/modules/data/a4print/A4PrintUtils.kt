/*
 * Prints an HTML page by loading it in an off-screen WebView, passing the print config and data to
 * the page's obtainRawData function, then handing the WebView to A4Print with a paper size. A
 * single resolved flag is shared by the timeout, the page-finished handler and the error handler.
 * The first of them to set it decides which path runs, and the others return without acting. All
 * of this runs on the main thread, which WebView requires.
 */
package com.quatavio.modules.data.a4print

import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.facebook.react.bridge.ReadableMap
import com.quatavio.base.ext.toJson
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.modules.printer.A4Print

import io.sentry.android.core.SentryLogcatAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object A4PrintUtils {
    var TAG: String = this.javaClass.simpleName
    private const val LOAD_TIMEOUT = 30_000L
    private const val HTML_EXTRACT_DELAY = 500L
    /**
     * The Main dispatcher keeps WebView creation and callbacks on the UI thread.
     */
    private val appScope = CoroutineScope(
        Job() + Dispatchers.Main
    )

    fun doHTMLPrint(
        url: String,
        printConfig: ReadableMap,
        data: ReadableMap,
        callBack: (success: Boolean) -> Unit
    ) {
        val activity = KtxActivityManger.getFirstActivity()
        // No WebView can be built without an activity, so the call fails at once.
        if (activity == null) {
            SentryLogcatAdapter.e(TAG, "No activity available for A4 print")
            callBack(false)
            return
        }
        appScope.launch {
            var resolved = false
            val webview = WebView(activity).apply {
                settings.javaScriptEnabled = true
            }

            val timeoutHandler = Handler(Looper.getMainLooper())
            // The 30000 ms limit counts from launch and covers the page load, the injection and
            // the 500 ms render delay. It reports failure only if nothing else has already
            // resolved.
            timeoutHandler.postDelayed({
                if (!resolved) {
                    resolved = true
                    SentryLogcatAdapter.e(TAG, "doHTMLPrint timed out after ${LOAD_TIMEOUT}ms")
                    callBack(false)
                }
            }, LOAD_TIMEOUT)

            webview.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    // onPageFinished can fire more than once, for example on redirects, and this
                    // check stops the data from being injected again after an outcome.
                    if (resolved) return

                    Log.i(TAG, "doHTMLPrint page finished, injecting data")
                    // Both maps are serialized to JSON and passed as literal arguments to
                    // obtainRawData, which the loaded page must define.
                    view.evaluateJavascript(
                        "javascript:obtainRawData(${toJson(printConfig.toHashMap())},${
                            toJson(
                                data.toHashMap()
                            )
                        })",
                        null
                    )

                    // Give the page time to render the injected data before printing.
                    timeoutHandler.postDelayed({
                    if (resolved) return@postDelayed
                    // This is set before printing so that a later timeout cannot also report
                    // failure.
                    resolved = true

                    // A missing paperType defaults to A5. A value such as "a4" is upper-cased and
                    // matches A4, while an unknown value such as "LETTER" falls back to A4.
                    val size = when (printConfig.getString("paperType")?.uppercase() ?: "A5") {
                        "A3" -> PrintAttributes.MediaSize.ISO_A3
                        "A4" -> PrintAttributes.MediaSize.ISO_A4
                        "A5" -> PrintAttributes.MediaSize.ISO_A5
                        "A6" -> PrintAttributes.MediaSize.ISO_A6
                        else -> PrintAttributes.MediaSize.ISO_A4
                    }
                    A4Print.printWebView(view, size) { success ->
                        callBack(success)
                    }
                    }, HTML_EXTRACT_DELAY)
                }

                override fun onReceivedError(
                    view: WebView?,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    super.onReceivedError(view, request, error)
                    if (!resolved) {
                        resolved = true
                        SentryLogcatAdapter.e(TAG, "doHTMLPrint WebView load error")
                        callBack(false)
                    }
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?,
                ): Boolean {
                    // Returning false keeps navigation inside this WebView.
                    return false
                }
            }
            webview.loadUrl(url)
        }
    }
}
