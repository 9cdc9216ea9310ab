/*
 * Exercises the MsePay module through JsHost under Robolectric. Each test calls module methods as
 * JS would, then drives by hand the activities those calls start (the WebView pay page, the QR
 * scanner and the WeChat entry), and checks what the pending promise settles with. A pay page
 * opens only after initMsePay. In the scan flow, the scanner's result must be handed back to the
 * host activity with receiveResult before the module starts the pay page, and that page's report
 * or its destruction settles the promise.
 */
package com.quatavio.modules.msepay

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.webkit.WebView
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.quatavio.R
import com.quatavio.modules.msepay.wxapi.WXEntryActivity
import com.quatavio.modules.wechat.WeChatApp
import com.quatavio.testing.JsHost
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.msepay.sdk.activity.WebViewActivity
import com.tencent.msepay.sdk.jsbridge.WebJsBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NativeMsePayModuleTest {

  /**
   * Serves both as the URL the pay page loads and as the text the scanner decodes; its order value
   * O1 is what the page later reports back.
   */
  private val checkout = "http://localhost:8080/checkout?order=O1"

  /**
   * Robolectric removes each intent from the started-activity queue as it is read, so successive
   * calls return successive starts in order.
   */
  private fun startedIntent(js: JsHost): Intent = shadowOf(js.app).nextStartedActivity

  /** The scanner's decoder reads [text] (what the camera frame decodes to). */
  private fun read(scanner: ScanQRActivity, text: String) {
    val barcodeView = scanner.findViewById<DecoratedBarcodeView>(R.id.barcode_scanner).barcodeView
    // The camera delivers no frames under Robolectric, so the BarcodeView's private callback is
    // read by reflection and handed a QR result as if a frame had decoded; the scanner then
    // finishes with RESULT_OK.
    val callback = BarcodeView::class.java.getDeclaredField("callback").apply { isAccessible = true }.get(barcodeView) as BarcodeCallback
    callback.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
  }

  @Test
  fun startOpenWebviewPayResolvesWhatThePayPageReports() {
    val js = JsHost().start()
    val m = js.module<NativeMsePayModule>("NativeMsePayModule")
    // A null app id still resolves; the page intent checked below then carries the module's
    // default app id.
    assertEquals("resolve", js.call(m, "initMsePay", "[null]").kind)
    // The call is started, not awaited, because the promise settles only when the pay page
    // reports; idle runs the main looper so the module starts the page.
    val pay = js.start(m, "startOpenWebviewPay", """["$checkout"]""")
    js.idle()
    val intent = startedIntent(js)
    assertEquals("msepay-local-appid", intent.getStringExtra("appId"))
    val page = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
    val webView = page.findViewById<WebView>(R.id.msepay_webview)
    assertEquals(checkout, shadowOf(webView).lastLoadedUrl)

    // The page's script talks to native code through the interface named ReactNativeWebView;
    // posting onPayComplete here plays the checkout page's part.
    val bridge = shadowOf(webView).getJavascriptInterface("ReactNativeWebView") as WebJsBridge
    bridge.postMessage("""{"method": "MicroPay.onPayComplete", "params": {"order_no": "O1", "pay_status": "SUCCESS"}, "callback": "cb"}""")
    // The promise resolves with retCode RESULT_OK and the message's params as result, and the page
    // finishes itself.
    val answer = js.await(pay).map
    assertEquals(Activity.RESULT_OK, answer.getInt("retCode"))
    assertEquals("O1", answer.getJSONObject("result").getString("order_no"))
    assertEquals("SUCCESS", answer.getJSONObject("result").getString("pay_status"))
    assertTrue(page.isFinishing)
  }

  @Test
  fun startQrCodeScanPayOpensThePageOfTheCodeAndAnswersCancelledWhenItIsLeft() {
    val js = JsHost().start()
    // The permission is granted up front so the scanner opens without asking.
    shadowOf(js.app).grantPermissions(Manifest.permission.CAMERA)
    val m = js.module<NativeMsePayModule>("NativeMsePayModule")
    // The app id given here reappears as the appId extra of the pay page opened after the scan.
    js.call(m, "initMsePay", """["msepay-app"]""")
    val scan = js.start(m, "startQrCodeScanPay")
    js.idle()
    val scanIntent = startedIntent(js)
    val scanner = Robolectric.buildActivity(ScanQRActivity::class.java, scanIntent).setup().get()
    read(scanner, checkout)
    assertTrue(scanner.isFinishing)
    assertEquals(Activity.RESULT_OK, shadowOf(scanner).resultCode)
    // Robolectric does not route the scanner's result back by itself; receiveResult delivers it to
    // the host activity, which makes the module open the pay page for the scanned URL.
    shadowOf(js.activity).receiveResult(scanIntent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)

    val pageIntent = startedIntent(js)
    assertEquals(checkout, pageIntent.getStringExtra("url"))
    assertEquals("msepay-app", pageIntent.getStringExtra("appId"))
    // A null answer means the promise is still pending while the pay page is open.
    assertNull(scan.answer)
    // Running the page through its whole lifecycle without any pay message is like the user
    // leaving it, which resolves RESULT_CANCELED with an empty result object.
    Robolectric.buildActivity(WebViewActivity::class.java, pageIntent).setup().pause().stop().destroy()
    val answer = js.await(scan).map
    assertEquals(Activity.RESULT_CANCELED, answer.getInt("retCode"))
    assertEquals(0, answer.getJSONObject("result").length())
  }

  @Test
  fun aWeChatEntryThatIsReusedHandlesTheNewResponse() {
    val wechat = WeChatApp(RuntimeEnvironment.getApplication()).install()
    val entry = "com.quatavio.modules.msepay.wxapi.WXEntryActivity"
    val first = wechat.response(SendMessageToWX.Resp().apply { transaction = "first" }, entry)
    // The first response intent creates the entry activity, and newIntent delivers the second
    // response to that same instance.
    val page = Robolectric.buildActivity(WXEntryActivity::class.java, first).setup()
    page.newIntent(wechat.response(SendMessageToWX.Resp().apply { transaction = "second" }, entry))
    // Handling is observed through the SDK's log tag: each transaction must be logged exactly
    // once, so the reused activity neither drops the new response nor handles the old one again.
    val handled = ShadowLog.getLogsForTag("MsePay.SDK.a").map { it.msg }
    assertEquals(1, handled.count { it.contains("transaction = first") })
    assertEquals(1, handled.count { it.contains("transaction = second") })
  }

  @Test
  fun answersWithoutAPayPage() {
    val js = JsHost().start()
    val m = js.module<NativeMsePayModule>("NativeMsePayModule")
    // Before initMsePay, startOpenWebviewPay rejects at once with code NOT_INIT.
    assertEquals("NOT_INIT", js.call(m, "startOpenWebviewPay", """["$checkout"]""").map.getString("code"))
    // a code scanned before initMsePay is answered NOT_INIT too
    val early = js.start(m, "startQrCodeScanPay")
    js.idle()
    // The scanner's RESULT_OK answer carries the URL in the result extra, just as ScanQRActivity
    // returns it.
    shadowOf(js.activity).receiveResult(startedIntent(js), Activity.RESULT_OK, Intent().putExtra("result", checkout))
    val notInit = js.await(early, 2000)
    assertEquals("reject", notInit.kind)
    assertEquals("NOT_INIT", notInit.map.getString("code"))
    js.call(m, "initMsePay", "[null]")
    // Once initialised, a null URL is refused with its own code, NULL_URL.
    assertEquals("NULL_URL", js.call(m, "startOpenWebviewPay", "[null]").map.getString("code"))

    // the scan page closed without a code, and a code that is no MsePay code
    val cancelled = js.start(m, "startQrCodeScanPay")
    js.idle()
    // RESULT_CANCELED with no intent resolves retCode 0 with no result key at all.
    shadowOf(js.activity).receiveResult(startedIntent(js), Activity.RESULT_CANCELED, null)
    val answer = js.await(cancelled).map
    assertEquals(0, answer.getInt("retCode"))
    assertFalse(answer.has("result"))

    val foreign = js.start(m, "startQrCodeScanPay")
    js.idle()
    // A scanned text that is not a pay URL resolves with RESULT_FIRST_USER and an explanatory
    // message inside result.
    shadowOf(js.activity).receiveResult(startedIntent(js), Activity.RESULT_OK, Intent().putExtra("result", "6222 0000 1111"))
    val refused = js.await(foreign).map
    assertEquals(Activity.RESULT_FIRST_USER, refused.getInt("retCode"))
    assertEquals("不是微企付收款码", refused.getJSONObject("result").getString("message"))
  }
}
