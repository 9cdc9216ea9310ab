/*
 * Prints an HTML string through the Android print framework. It loads the string into a WebView
 * that is never added to a layout, then hands that WebView's print adapter to the system
 * PrintManager once the page has finished loading. The caller learns the outcome only through the
 * callback, which receives true when the print job has been submitted.
 */
package com.printer

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintManager
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.altelin.lifecycle.KtxActivityManger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object A4Print {
  val TAG = A4Print::class.java.simpleName

  fun printHtml(htmlstr: String?, callback: (Boolean) -> Unit) {
    // WebView must be created and driven on the main thread, hence the Main dispatcher; printHtml
    // returns at once, so the result arrives only through the callback.
    GlobalScope.launch(Dispatchers.Main) {
      var isPrint = false
      Log.i(TAG, "printHtml11: ${System.currentTimeMillis()}")
      // A foreground activity is required, both as the WebView's context and to reach the print
      // service.
      val currentActivity = KtxActivityManger.currentActivity!!
      val webView = WebView(currentActivity)

      webView.settings.javaScriptEnabled = true
      webView.webViewClient = object :WebViewClient(){
        // Printing starts here and not right after loading is requested, so the adapter captures
        // the fully loaded page.
        override fun onPageFinished(view: WebView, url: String) {
          super.onPageFinished(view, url)
          val currentActivity = KtxActivityManger.currentActivity!!
          val manager = currentActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
          val builder: PrintAttributes.Builder = PrintAttributes.Builder()
          val adapter = webView.createPrintDocumentAdapter("示例店铺")
          manager.print("demo", adapter, builder.build())
          isPrint = true
          callback(true)
        }
      }
      // The text is loaded with a null base URL and an explicit UTF-8 encoding, and htmlstr must
      // be non-null.
      webView.loadDataWithBaseURL(null, htmlstr!!, "text/html", "UTF-8", null)

      // 备用打印流程：仅创建，未被启动
      val fallbackPrint = suspend {
        delay(2000)
        if (!isPrint){
          Log.i(TAG, "printHtml22: ${System.currentTimeMillis()}")
          val adapter = webView.createPrintDocumentAdapter("示例店铺")
          val printActivity = KtxActivityManger.currentActivity!!
          val manager = printActivity.getSystemService(Context.PRINT_SERVICE) as PrintManager
          manager.print("demo", adapter, null)
          callback(false)
        }
      }
    }


  }

}
