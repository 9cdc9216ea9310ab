/*
 * Tests the Alipay module through JsHost against a PayTask whose static userConfirms flag decides
 * the outcome. When it is set, the call resolves with status 9000 and a trade response echoing the
 * order's biz_content; when it is clear, the call rejects with 6001. Either way a PAY_RESULT event
 * is emitted, and a newer payment cancels the promise of one still pending. PayResult's parsing is
 * checked directly.
 */
package com.quatavio.modules.pay

import com.alipay.sdk.app.PayTask
import com.quatavio.modules.pay.paylib.PayResult
import com.quatavio.testing.JsHost
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class NativePayModuleTest {

  /**
   * A form-encoded order string; biz_content is URL-encoded JSON whose out_trade_no and
   * total_amount come back inside the result.
   */
  private val order = "app_id=2021000000000001&method=alipay.trade.app.pay&sign_type=RSA2&biz_content=" +
    URLEncoder.encode("""{"out_trade_no":"T100","total_amount":"0.01","subject":"order"}""", "UTF-8") + "&sign=c2lnbg%3D%3D"

  @After
  fun tearDown() {
    // userConfirms is static, so it is reset after every test to keep a confirming test from
    // leaking into the next.
    PayTask.userConfirms = false
  }

  @Test
  fun aliPayResolvesTheTradeWhenTheUserPays() {
    PayTask.userConfirms = true
    val js = JsHost().start()
    // JSONObject.quote turns the order into a JSON string literal so it can sit as the single
    // argument in the array.
    val answer = js.call(js.module<NativePayModule>("NativePayModule"), "aliPay", JSONObject.quote(order).let { "[$it]" })
    assertEquals("resolve", answer.kind)
    assertEquals("9000", answer.map.getString("resultStatus"))
    val trade = JSONObject(answer.map.getString("result")).getJSONObject("alipay_trade_app_pay_response")
    assertEquals("T100", trade.getString("out_trade_no"))
    assertEquals("0.01", trade.getString("total_amount"))
    assertTrue(js.events.contains(Pair("PAY_RESULT", "success")))
  }

  @Test
  fun aliPayRejectsWithTheStatusWhenTheUserCancels() {
    val js = JsHost().start()
    val answer = js.call(js.module<NativePayModule>("NativePayModule"), "aliPay", JSONObject.quote(order).let { "[$it]" })
    assertEquals("reject", answer.kind)
    assertEquals("6001", answer.map.getString("code"))
    assertEquals("支付失败", answer.map.getString("message"))
    assertTrue(js.events.contains(Pair("PAY_RESULT", "failed")))
  }

  @Test
  fun aSecondPaymentCancelsTheFirstPromise() {
    PayTask.userConfirms = true
    val js = JsHost().start()
    val module = js.module<NativePayModule>("NativePayModule")
    // Both payments start before either is awaited, so the second arrives while the first is
    // pending and settles it with CANCELLED.
    val first = js.start(module, "aliPay", JSONObject.quote(order).let { "[$it]" })
    val second = js.start(module, "aliPay", JSONObject.quote(order).let { "[$it]" })
    assertEquals("CANCELLED", js.await(first).map.getString("code"))
    assertEquals("9000", js.await(second).map.getString("resultStatus"))
  }

  @Test
  fun payResultReadsTheKeysOfTheAnswerMap() {
    val result = PayResult(mapOf("resultStatus" to "8000", "result" to "r", "memo" to "处理中"))
    assertEquals("8000", result.resultStatus)
    // toString wraps each value in braces in the fixed order resultStatus, memo, result, whatever
    // the map's order.
    assertEquals("resultStatus={8000};memo={处理中};result={r}", result.toString())
    // A null map gives null fields rather than an exception.
    val empty = PayResult(null)
    assertNull(empty.resultStatus)
    assertNull(empty.result)
  }
}
