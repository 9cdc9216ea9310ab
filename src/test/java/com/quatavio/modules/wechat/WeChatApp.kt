package com.quatavio.modules.wechat

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import com.quatavio.testing.JsHost
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Plays the WeChat app for tests: installed under its package with its signing certificate (the
 * one the open SDK checks) and its SDK provider, it takes the requests the app starts in it and
 * answers as WeChat does, by starting the app's entry activity with the SDK's message intent.
 */
class WeChatApp(private val app: Application) {

  fun install(): WeChatApp {
    val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
      .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
      packageName = PACKAGE
      signatures = arrayOf(Signature(certificate))
      applicationInfo = ApplicationInfo().apply {
        packageName = PACKAGE
        metaData = Bundle().apply { putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", OPEN_SDK_VERSION) }
      }
    })
    val launcher = ComponentName(PACKAGE, "$PACKAGE.ui.LauncherUI")
    pm.addActivityIfNotPresent(launcher)
    pm.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    for (authority in listOf("com.tencent.mm.sdk.comm.provider", "com.tencent.mm.sdk.plugin.provider")) {
      Robolectric.setupContentProvider(SdkProvider::class.java, authority)
    }
    return this
  }

  /** Runs the app until its next request reaches WeChat; its extras. */
  fun awaitRequest(js: JsHost): Bundle {
    val end = System.currentTimeMillis() + 5_000
    while (System.currentTimeMillis() < end) {
      js.idle()
      val intent = shadowOf(app).nextStartedActivity
      if (intent?.component?.packageName == PACKAGE && intent.hasExtra("_wxapi_command_type")) return intent.extras!!
      Thread.sleep(10)
    }
    throw AssertionError("no request reached WeChat")
  }

  /** Answers with [resp] through [entry] (the app's wxapi alias [alias]), as WeChat does. */
  fun reply(resp: BaseResp, entry: Class<out Activity>, alias: String) {
    Robolectric.buildActivity(entry, response(resp, alias)).setup()
  }

  /** The intent WeChat starts [alias] with to answer [resp]. */
  fun response(resp: BaseResp, alias: String): Intent {
    val args = MMessageActV2.Args().apply {
      targetPkgName = app.packageName
      targetClassName = alias
      content = "weixin://sendresp?appid=wx0000000000000000"
      bundle = Bundle().also {
        resp.toBundle(it)
        it.putString("wx_token_key", "com.tencent.mm.openapi.token")
      }
    }
    MMessageActV2.send(app, args)
    return shadowOf(app).nextStartedActivity
  }

  /** WeChat's SDK providers: the shared setting the SDK reads before a payment. */
  class SdkProvider : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
      val key = selectionArgs?.firstOrNull()
      if (uri.lastPathSegment != "sharedpref" || key != "_wxapp_pay_entry_classname_") return null
      return MatrixCursor(arrayOf("_id", "key", "type", "value")).apply {
        addRow(arrayOf<Any>(1, key, 3, "com.tencent.mm.plugin.base.stub.WXPayEntryActivity"))
      }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
  }

  companion object {
    const val PACKAGE = "com.tencent.mm"

    /** What a WeChat 8 build reports: it reads shared files through content:// addresses. */
    const val OPEN_SDK_VERSION = 0x28000000
  }
}
