/*
 * Tests the promises of NativeWeChatModule, with WeChatApp installed to receive each outgoing
 * request and to send replies through the entry activities. js.start begins a call without
 * waiting, awaitRequest yields the request bundle, and reply delivers a response that echoes that
 * bundle's transaction, after which js.await reads the settled answer. The tests show one pending
 * promise per request type, replies matched to their request, a newer request of the same type
 * cancelling the older one, and a not-installed answer when WeChatApp is absent.
 */
package com.quatavio.modules.wechat

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import com.quatavio.modules.pay.paylib.wxapi.WXPayEntryActivity
import com.quatavio.testing.JsHost
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeWeChatModuleTest {

  /**
   * Component class names that replies are delivered under.
   */
  private val entry = "com.quatavio.wxapi.WXEntryActivity"
  private val payEntry = "com.quatavio.wxapi.WXPayEntryActivity"

  /**
   * Reads the transaction id from a request bundle, so a reply can echo it.
   */
  private val Bundle.transaction get() = getString("_wxapi_basereq_transaction")

  @Test
  fun sendAuthRequestResolvesTheCodeWeChatAnswers() {
    val js = JsHost().start()
    val wechat = WeChatApp(js.app).install()
    val auth = js.start(js.module<NativeWeChatModule>("NativeWeChatModule"), "sendAuthRequest", """[["snsapi_userinfo"], "s1"]""")
    val request = wechat.awaitRequest(js)
    assertEquals("snsapi_userinfo", request.getString("_wxapi_sendauth_req_scope"))
    // The promise stays open until a reply arrives.
    assertNull(auth.answer)
    wechat.reply(SendAuth.Resp().apply {
      code = "CODE-1"
      state = "s1"
      transaction = request.transaction
    }, WXEntryActivity::class.java, entry)
    val answer = js.await(auth)
    assertEquals("resolve", answer.kind)
    assertTrue(answer.map.getBoolean("result"))
    assertEquals("CODE-1", answer.map.getString("dataString"))
  }

  @Test
  fun eachAnswerSettlesThePromiseOfItsRequestType() {
    val js = JsHost().start()
    val wechat = WeChatApp(js.app).install()
    val m = js.module<NativeWeChatModule>("NativeWeChatModule")
    val auth = js.start(m, "sendAuthRequest", """[["snsapi_userinfo"], "s1"]""")
    wechat.awaitRequest(js)
    val share = js.start(m, "shareText", """[{"text": "hello", "scene": 1}]""")
    val shareRequest = wechat.awaitRequest(js)
    // Scene 1 from the JS options reaches the request.
    assertEquals(1, shareRequest.getInt("_wxapi_sendmessagetowx_req_scene"))
    val pay = js.start(m, "pay", """[{"partnerId": "p", "prepayId": "wx1", "nonceStr": "n", "timeStamp": "1", "package": "Sign=WXPay", "sign": "s"}]""")
    val payRequest = wechat.awaitRequest(js)
    val mini = js.start(m, "launchMiniProgram", """[{"userName": "gh_1", "path": "pages/a"}]""")
    // Idling lets the mini-program launch go out; its request is never inspected.
    js.idle()

    // The pay reply settles only the pay promise; the share stays open.
    wechat.reply(PayResp().apply { transaction = payRequest.transaction }, WXPayEntryActivity::class.java, payEntry)
    assertTrue(js.await(pay).map.getBoolean("result"))
    assertNull(share.answer)

    wechat.reply(SendMessageToWX.Resp().apply {
      errCode = BaseResp.ErrCode.ERR_USER_CANCEL
      transaction = shareRequest.transaction
    }, WXEntryActivity::class.java, entry)
    val shared = js.await(share).map
    assertFalse(shared.getBoolean("result"))
    // A user-cancel error code gives result false together with an error text.
    assertEquals("用户取消", shared.getString("error"))

    // The mini-program reply sets no transaction yet still settles its promise, while auth, never
    // answered, stays open.
    wechat.reply(WXLaunchMiniProgram.Resp().apply { extMsg = "from-mini" }, WXEntryActivity::class.java, entry)
    assertEquals("from-mini", js.await(mini).map.getString("dataString"))
    assertNull(auth.answer)
  }

  @Test
  fun aNewRequestCancelsTheWaitingOneOfItsTypeAndItsLateAnswerIsDropped() {
    val js = JsHost().start()
    val wechat = WeChatApp(js.app).install()
    val m = js.module<NativeWeChatModule>("NativeWeChatModule")
    val first = js.start(m, "shareWebpage", """[{"webpageUrl": "http://localhost/a", "title": "a"}]""")
    val firstTransaction = wechat.awaitRequest(js).transaction
    val second = js.start(m, "shareWebpage", """[{"webpageUrl": "http://localhost/b", "title": "b"}]""")
    val secondTransaction = wechat.awaitRequest(js).transaction
    // Starting a second share settles the first with code CANCELLED.
    assertEquals("CANCELLED", js.await(first).map.getString("code"))

    // A reply with the first, now stale, transaction leaves the second share unsettled.
    wechat.reply(SendMessageToWX.Resp().apply { transaction = firstTransaction }, WXEntryActivity::class.java, entry)
    assertNull(second.answer)
    wechat.reply(SendMessageToWX.Resp().apply { transaction = secondTransaction }, WXEntryActivity::class.java, entry)
    assertTrue(js.await(second).map.getBoolean("result"))
  }

  @Test
  fun withoutWeChatTheModuleAnswersNotInstalled() {
    val js = JsHost().start()
    val m = js.module<NativeWeChatModule>("NativeWeChatModule")
    // With no WeChatApp installed, the install check and other calls answer result false with the
    // same error text.
    assertFalse(js.call(m, "isWXAppInstalled").map.getBoolean("result"))
    for (answer in listOf(js.call(m, "getApiVersion").map, js.call(m, "shareText", """[{"text": "hello"}]""").map)) {
      assertFalse(answer.getBoolean("result"))
      assertEquals("微信未安装或签名校验失败", answer.getString("error"))
    }
  }

  @Test
  fun shareImageBySystemHandsTheImageToTheShareSheetThroughTheFileProvider() {
    val js = JsHost().start()
    val image = File(js.app.filesDir, "receipt.png")
    // Writes a 4x4 PNG into files so the file provider can serve it.
    image.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    val answer = js.call(js.module<NativeWeChatModule>("NativeWeChatModule"), "shareImageBySystem", """[{"imageUrl": "${image.path}", "title": "t"}]""")
    assertTrue(answer.map.getBoolean("result"))
    val chooser = shadowOf(js.app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    val uri = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("com.quatavio.fileprovider", uri.authority)
    js.app.contentResolver.query(uri, null, null, null, null)!!.use {
      assertTrue(it.moveToFirst())
      // The provider reports the original file name and its size in bytes.
      assertEquals("receipt.png", it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
      assertEquals(image.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
    }
  }
}
