/*
 * Prints HTML or an already loaded WebView through the Android print framework, one job at a time.
 * printHtml loads the HTML into an offscreen WebView sized to A4 pixels and measures the page
 * width in JavaScript. If the content is wider than the viewport's printable share, it reloads the
 * page and scales a wrapper div with CSS zoom before printing. Both entry points end in doPrint,
 * which wraps the WebView's own print adapter and hands it to PrintManager. A shared printing flag
 * blocks overlapping jobs and is cleared on each exit path, and views this object creates are
 * destroyed later on the main looper.
 */
package com.quatavio.modules.printer

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import com.quatavio.base.lifecycle.KtxActivityManger
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Being a singleton, the printing flag and the scope are process-wide, so a print started from any
 * screen blocks every other caller until the flag clears.
 */
object A4Print {

    private const val TAG = "A4Print"
    /**
     * Its hashCode is the key of the view tag that marks a WebView as already queued for
     * destruction.
     */
    private const val TAG_DESTROYED = "A4Print_DESTROYED"

    /**
     * The timeout counts from the first HTML load in printHtml and covers both load passes; if the
     * callback has not fired by then, the job fails.
     */
    private const val LOAD_TIMEOUT = 10_000L

    /** 留一点安全区，避免贴边裁切 */
    private const val PRINTABLE_RATIO = 0.95f
    /** Android WebView 打印缩放修正系数 */
    private const val ZOOM_CORRECTION = 1.018f

    // 使用持久 scope
    private val scope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 防重复打印 */
    @Volatile private var printing = false

    /**
     * Only views this object created reach this method; a caller's own view passed to printWebView
     * is never destroyed here.
     */
    private fun destroyWebView(webView: WebView) {
        // A tag keyed by the string's hash marks the view, so repeated calls destroy it only once.
        // The destroy is queued on the main looper: this view is never attached, and View.post
        // would hold it until an attach.
        if (webView.getTag(TAG_DESTROYED.hashCode()) == true) return
        webView.setTag(TAG_DESTROYED.hashCode(), true)

        Handler(Looper.getMainLooper()).post {
            try {
                webView.destroy()
            } catch (e: Exception) {
                // A failed destroy is only logged, and the tag stays set, so it is not retried.
                SentryLogcatAdapter.e(TAG, "destroy webview failed", e)
            }
        }
    }

    /** 最终打印动作，统一处理 focusedActivity / currentActivity + 后处理 */
    @SuppressLint("WebViewApiAvailability")
    private fun doPrint(
        webView: WebView,
        savedZoom: Int,
        mediaSize: PrintAttributes.MediaSize,
        owned: Boolean,
        callback: (Boolean) -> Unit,
        success: Boolean,
    ) {
        // The focused activity is preferred and the current one is the fallback; the print service
        // is fetched from whichever is found.
        val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
        if (activity == null) {
            callback(false)
            if (owned) destroyWebView(webView)
            doPrintCleanup()
            return
        }
        // An activity without window focus also fails the job, and an owned view is then destroyed
        // at once rather than after the delay.
        if (!activity.hasWindowFocus()) {
            SentryLogcatAdapter.i(TAG, "print aborted: activity not resumed, activity=${activity.localClassName}")
            callback(false)
            if (owned) destroyWebView(webView)
            doPrintCleanup()
            return
        }
        try {
            val printManager =
                activity.getSystemService(Context.PRINT_SERVICE) as PrintManager

            // The wrapper forwards layout and write calls to the WebView's adapter and adds
            // cleanup in onFinish.
            val adapter = object : PrintDocumentAdapter() {

                private var delegate: PrintDocumentAdapter? = null

                override fun onLayout(
                    oldAttributes: PrintAttributes?,
                    newAttributes: PrintAttributes?,
                    cancellationSignal: android.os.CancellationSignal?,
                    callback: LayoutResultCallback?,
                    extras: Bundle?
                ) {
                    if (delegate == null) {
                        // The delegate is created on the first layout call and reused for later
                        // layout passes as the user changes print settings.
                        delegate = webView.createPrintDocumentAdapter("demoshop")
                    }
                    delegate?.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, extras)
                }

                override fun onWrite(
                    pages: Array<PageRange>?,
                    destination: android.os.ParcelFileDescriptor?,
                    cancellationSignal: android.os.CancellationSignal?,
                    callback: WriteResultCallback?
                ) {
                    // If onLayout never ran, the delegate is null and the write is dropped.
                    delegate?.onWrite(pages, destination, cancellationSignal, callback)
                }

                override fun onFinish() {
                    delegate?.onFinish()

                    // ===== 打印完成后清理 =====
                    printing = false
                    // For a started job, this is where the printing flag is released, so new jobs
                    // are refused until the system closes this print flow; an owned view is
                    // destroyed ten seconds later.
                    scope.launch {
                        delay(10_000)
                        if (owned) destroyWebView(webView)
                    }
                }
            }

            // Zero minimum margins are set, with the media size the caller chose, which defaults
            // to A4.
            val attrs = PrintAttributes.Builder()
                .setMediaSize(mediaSize)
                .setMinMargins(PrintAttributes.Margins(0, 0, 0, 0))
                .build()

            printManager.print("demoshop", adapter, attrs)
            // Success is reported as soon as print returns and before onFinish, so true means the
            // job was handed to the system, not that pages came out; printHtml routes this through
            // invokeCallback, which also disarms its timeout.
            callback(success)

        } catch (e: Exception) {
            // On an exception, the flag is released here because onFinish will not run for this
            // adapter.
            SentryLogcatAdapter.w(TAG, "print failed", e)
            callback(false)
            printing = false
            scope.launch {
                delay(10_000)
                if (owned) destroyWebView(webView)
            }
        }
    }

    /** activity == null 或不满足条件时的清理 */
    private fun doPrintCleanup() {
        // Only the flag is reset; the callers handle the callback and view destruction themselves.
        printing = false
    }

    /** 给 WebView 固定纸张尺寸 + 固定 layout */
    private fun ensureLayout(webView: WebView, paperWidthMm: Float, paperHeightMm: Float) {
        val dm = webView.context.resources.displayMetrics
        // Millimetres become pixels at the screen density, at 25.4 mm per inch; at 320 dpi, 210 x
        // 297 mm gives 2646 x 3742 px.
        val widthPx = (paperWidthMm * dm.densityDpi / 25.4f).roundToInt()
        val heightPx = (paperHeightMm * dm.densityDpi / 25.4f).roundToInt()

        // Exact measure specs force this size whatever a parent would give, so the view has a
        // fixed A4 width for measuring and printing even when it is not attached.
        webView.measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY)
        )
        webView.layout(0, 0, webView.measuredWidth, webView.measuredHeight)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun printHtml(
        htmlStr: String?,
        mediaSize: PrintAttributes.MediaSize = PrintAttributes.MediaSize.ISO_A4,
        callback: (success: Boolean) -> Unit
    ) {
        // Null HTML fails before the printing flag is touched.
        if (htmlStr == null) {
            callback(false)
            return
        }

        // The check and the set happen under one lock, so two concurrent calls cannot both start a
        // job.
        synchronized(this) {
            if (printing) {
                callback(false)
                return
            }
            printing = true
        }
        // With no activity the flag is released again; otherwise the activity becomes the
        // WebView's context.
        val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity ?: run {
            printing = false
            callback(false)
            return
        }

        // This runs on the main dispatcher, where WebView calls belong; the local variables below
        // are shared by the page callbacks and the timeout check at the end.
        scope.launch {
            var pass2 = false
            // It is computed in the first pass and read by the zoom script in the second.
            var savedZoom = 100   // 统一定义在外层

            var finished = false
            // It is set only by the timeout, after which pending JavaScript callbacks return
            // without printing.
            var destroyed = false
            var callbackInvoked = false
            val webView = WebView(activity)

            // 保证回调只触发一次
            fun invokeCallback(success: Boolean) {
                // It also sets finished, so the timeout check and any later page load ignore this
                // job once a result is reported.
                if (callbackInvoked) return
                callbackInvoked = true
                finished = true
                callback(success)
            }

            webView.settings.apply {
                javaScriptEnabled = true
                useWideViewPort = true
                loadWithOverviewMode = true
            }

            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)

                    // This guard drops page loads that finish after a result or after the timeout.
                    if (finished || destroyed) return

                    /* ================= 第二阶段：已应用 zoom，直接打印 ================= */
                    if (pass2) {

                        // The script moves all body children into one wrapper, sets its zoom to
                        // savedZoom / 100 (77 gives 0.77) and centres it as a table; reading
                        // offsetHeight forces layout before printing.
                        val js = """
      (function(){
        document.body.style.margin = '0';
        document.body.style.padding = '0';
        document.body.style.width = '100%';

        var wrapper = document.getElementById('print-align-wrapper');
        if (!wrapper) {
          wrapper = document.createElement('div');
          wrapper.id = 'print-align-wrapper';
          while (document.body.firstChild) {
            wrapper.appendChild(document.body.firstChild);
          }
          document.body.appendChild(wrapper);
        }

        wrapper.style.zoom = ($savedZoom / 100);
        wrapper.style.display = 'table';
        wrapper.style.margin = '0 auto';

        // 刷新排版引擎
        document.documentElement.offsetHeight;
        document.body.offsetHeight;
      })();
    """.trimIndent()

                        // Printing starts only after the script has run.
                        webView.evaluateJavascript(js) {
                            if (destroyed) return@evaluateJavascript
                            doPrint(webView, savedZoom, mediaSize, true, ::invokeCallback, true)
                        }

                        return
                    }

                    // 页面加载完成后，再次确保 WebView 锁定 A4 尺寸
                    ensureLayout(webView, 210f, 297f)

                    /* ================= 第一阶段：测量 + 应用 zoom + reload ================= */
                    val widthJs = """
(function(){
  document.body.style.margin='0';
  document.body.style.padding='0';
  document.body.style.overflow='hidden';

  return [document.body.scrollWidth,
          document.body.clientWidth,
          document.documentElement.scrollWidth,
          document.documentElement.clientWidth].join(',');
})();
""".trimIndent()

                    // evaluateJavascript returns a JSON value, so the joined string arrives
                    // wrapped in quotes.
                    webView.evaluateJavascript(widthJs) { result ->
                        if (destroyed) return@evaluateJavascript

                        // Missing or non-numeric parts become 0; a null result gives only zeros,
                        // so the viewport is 0 and the zoom stays 100.
                        val nums = (result ?: "")
                            .removeSurrounding("\"")
                            .split(',')
                            .map { it.trim().toIntOrNull() ?: 0 }

                        val bw = nums.getOrElse(0) { 0 }
                        val cw = nums.getOrElse(1) { 0 }
                        val dw = nums.getOrElse(2) { 0 }
                        val viewport = nums.getOrElse(3) { 0 }

                        // The wider of the body and document scroll widths is treated as the
                        // content width.
                        val contentWidth = maxOf(bw, dw)

                        // For example, a viewport of 800 gives a printable width of 760; a content
                        // width of 1000 gives 76 × 1.018 = 77.4, which rounds to 77 and starts
                        // pass 2, while a content width of 780 gives 99, which only wraps.
                        savedZoom = if (viewport > 0 && contentWidth > 0) {
                            val printable = (viewport * PRINTABLE_RATIO).toInt()
                            if (contentWidth > printable) {
                                ((printable.toFloat() / contentWidth) * 100f * ZOOM_CORRECTION)
                                    .roundToInt()
                                    .coerceIn(50, 100)
                            } else 100
                        } else 100

                        // zoom 明显小于 100 时，进入第二阶段并重新加载
                        if (savedZoom < 99) {
                            // The reload keeps savedZoom, so the next onPageFinished takes the
                            // pass-2 branch and skips measuring.
                            pass2 = true
                            webView.loadDataWithBaseURL(
                                "https://localhost/",
                                htmlStr,
                                "text/html",
                                "UTF-8",
                                null
                            )
                        } else {
                            // 即使 zoom = 100，也要包一层 wrapper（统一排版路径）
                            val wrapOnly = """
  (function(){
    document.body.style.margin = '0';
    document.body.style.padding = '0';
    var wrapper = document.getElementById('print-align-wrapper');
    if (!wrapper) {
      wrapper = document.createElement('div');
      wrapper.id = 'print-align-wrapper';
      wrapper.style.display = 'table';
      wrapper.style.margin = '0 auto';
      while (document.body.firstChild) {
        wrapper.appendChild(document.body.firstChild);
      }
      document.body.appendChild(wrapper);
    }
  })();
""".trimIndent()

                            // At 99 or above, the wrapper is added without any zoom and printing
                            // follows directly.
                            webView.evaluateJavascript(wrapOnly) {
                                if (destroyed) return@evaluateJavascript
                                doPrint(webView, savedZoom, mediaSize, true, ::invokeCallback, true)
                            }
                        }
                    }
                }
            }

            // 首次加载 HTML
            webView.loadDataWithBaseURL(
                "https://localhost/",
                htmlStr,
                "text/html",
                "UTF-8",
                null
            )

            // 超时仍未完成则按失败处理
            delay(LOAD_TIMEOUT)
            // If no result has been reported within the timeout, the job fails, the view is
            // destroyed after a further ten seconds, and the flag is released.
            if (!finished) {
                destroyed = true
                invokeCallback(false)
                scope.launch {
                    delay(10_000)
                    destroyWebView(webView)
                }
                printing = false
            }
        }
    }

    /**
     * 打印已加载完成的 WebView（无超时、无销毁，由调用方自行管理生命周期）
     */
    fun printWebView(
        webView: WebView,
        mediaSize: PrintAttributes.MediaSize = PrintAttributes.MediaSize.ISO_A4,
        callback: (success: Boolean) -> Unit
    ) {
        // This shares the same flag as printHtml, so only one job runs across both entry points.
        synchronized(this) {
            if (printing) {
                callback(false)
                return
            }
            printing = true
        }

        val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity ?: run {
            printing = false
            callback(false)
            return
        }

        // The caller's view is forced to an A4 layout before printing.
        ensureLayout(webView, 210f, 297f)
        // With owned set to false, doPrint never destroys the view, and the zoom is fixed at 100.
        doPrint(webView,  100, mediaSize,false, callback, true)
    }

}
