/*
 * Bridges JS calls to the WeChat OpenSDK and to the system share sheet. Query calls answer at once
 * from the IWXAPI held in api, which is created lazily from the wx_appid resource or by
 * registerApp. Requests that WeChat answers go through request: it builds a BaseReq, on the worker
 * thread when images or files must be read. send then runs on the main thread: it stamps a
 * transaction, files the promise in pending by request type, and calls sendReq. The answer returns
 * through the static handleIntent to onResp, which matches type and transaction, removes the entry
 * and resolves the promise with the WxResult from resultOf.
 */
package com.quatavio.modules.wechat

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.quatavio.AppResourceIds
import com.quatavio.NativeWeChatModuleSpec
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelbiz.ChooseCardFromWXCardPackage
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXFileObject
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXMusicObject
import com.tencent.mm.opensdk.modelmsg.WXTextObject
import com.tencent.mm.opensdk.modelmsg.WXVideoObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import com.tencent.mm.opensdk.constants.Build as WxBuild

/**
 * 微信模块：注册、查询、打开微信、授权、分享、小程序、订阅消息、发票、客服、支付，以及系统分享。
 *
 * Requests that WeChat answers (auth, shares, mini program, subscribe, invoice, customer service,
 * pay) wait for the answer: WeChat starts WXEntryActivity / WXPayEntryActivity, which hand the
 * intent to [handleIntent], and [onResp] settles the promise waiting for that request type. Every
 * answer is a [WxResult] map; when WeChat is missing the call resolves with result false.
 */
class NativeWeChatModule(val reactContext: ReactApplicationContext) :
    NativeWeChatModuleSpec(reactContext), IWXAPIEventHandler {

    /**
     * Null until wxApi or registerApp creates it, and null again after invalidate; appId is the id
     * that api was created with, and pay and invoice requests copy it.
     */
    private var api: IWXAPI? = null
    private var appId: String? = null

    /**
     * One waiting promise per request type, with the transaction of its request. A new request of
     * the same type rejects the one still waiting with CANCELLED.
     */
    private val pending = ConcurrentHashMap<Int, Pair<String, Promise?>>()

    /** Images and files are read off the JS thread; requests are sent on the main thread. */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * send and the system chooser are posted here, so WeChat and the chooser are started from the
     * main thread even when the request was built on the worker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        // handleIntent is static: it reaches the module created last.
        current = WeakReference(this)
    }

    /**
     * The first call only creates the API with the id from resources; it does not call registerApp
     * on it.
     */
    private fun wxApi(): IWXAPI =
        api ?: createApi(reactContext.getString(AppResourceIds.string.wx_appid))

    private fun createApi(id: String): IWXAPI {
        // The old instance is detached before it is replaced, and appId is updated only together
        // with api, so the two always belong together.
        api?.detach()
        // Signature check on: only the real WeChat app is talked to.
        return WXAPIFactory.createWXAPI(reactContext, id, true).also {
            api = it
            appId = id
        }
    }

    /** The host is going away: no more reads, and WeChat's later answers find no API here. */
    override fun invalidate() {
        super.invalidate()
        worker.shutdown()
        api?.detach()
        api = null
    }

    private fun answer(promise: Promise?, result: WxResult) {
        promise?.resolve(result.toReadableMap())
    }

    override fun registerApp(appId: String?, universalLink: String?, promise: Promise?) {
        val id = appId ?: reactContext.getString(AppResourceIds.string.wx_appid)
        // A new API is created when none exists or when the id differs from the current one; e.g.
        // registerApp(null) after a registerApp with another id goes back to wx_appid.
        val wx = if (api == null || this.appId != id) createApi(id) else wxApi()
        val registered = wx.registerApp(id)
        // A failed registerApp is reported with the not-installed-or-signature message, the only
        // text this module has for that case.
        answer(promise, WxResult.fromResult(registered, if (registered) null else ERR_NOT_INSTALLED))
    }

    override fun isWXAppInstalled(promise: Promise?) {
        answer(promise, WxResult.fromResult(wxApi().isWXAppInstalled, null))
    }

    override fun isWXAppSupportApi(promise: Promise?) {
        // True only when the installed app's support API number reaches the SDK's pay level.
        answer(promise, WxResult.fromResult(wxApi().wxAppSupportAPI >= WxBuild.PAY_SUPPORTED_SDK_INT, null))
    }

    override fun getApiVersion(promise: Promise?) {
        val wx = wxApi()
        // The support API number is returned as data only when WeChat is installed; otherwise the
        // result is false.
        answer(promise, if (wx.isWXAppInstalled) WxResult.fromData(wx.wxAppSupportAPI) else WxResult.fromResult(false, ERR_NOT_INSTALLED))
    }

    override fun openWXApp(promise: Promise?) {
        val opened = wxApi().openWXApp()
        answer(promise, WxResult.fromResult(opened, if (opened) null else ERR_NOT_INSTALLED))
    }

    /** Universal links are an iOS matter: on Android there is nothing to wait for. */
    override fun checkUniversalLinkReady(promise: Promise?) {
        answer(promise, WxResult.fromResult(true, null))
    }

    /** 卓易通（卓易 / Droi 的安卓兼容容器）里运行时，设备信息带容器厂商标识。 */
    override fun isInZhuoYiTong(promise: Promise?) {
        val marks = listOf(Build.MANUFACTURER, Build.BRAND, Build.PRODUCT, Build.DEVICE)
        // Case-insensitive substring match: true if any of the four Build fields contains any
        // mark; null fields are skipped.
        answer(promise, WxResult.fromResult(marks.any { it != null && ZHUOYITONG_MARKS.any { m -> it.contains(m, true) } }, null))
    }

    override fun sendAuthRequest(scopes: ReadableArray?, state: String?, promise: Promise?) {
        // Null entries are dropped; a null or empty array falls back to snsapi_userinfo, and e.g.
        // ["snsapi_base", "snsapi_userinfo"] is sent as "snsapi_base,snsapi_userinfo".
        val scope = (0 until (scopes?.size() ?: 0)).mapNotNull { scopes!!.getString(it) }
        request(promise) {
            SendAuth.Req().apply {
                this.scope = scope.ifEmpty { listOf("snsapi_userinfo") }.joinToString(",")
                this.state = state
            }
        }
    }

    /**
     * Each of these fixes the kind of message and lets data.scene choose where it goes.
     */
    override fun shareText(data: ReadableMap?, promise: Promise?) = share(data, "text", promise)

    override fun shareImage(data: ReadableMap?, promise: Promise?) = share(data, "imageUrl", promise)

    override fun shareLocalImage(data: ReadableMap?, promise: Promise?) = share(data, "imageFile", promise)

    override fun shareFile(data: ReadableMap?, promise: Promise?) = share(data, "file", promise)

    override fun shareMusic(data: ReadableMap?, promise: Promise?) = share(data, "music", promise)

    override fun shareVideo(data: ReadableMap?, promise: Promise?) = share(data, "video", promise)

    override fun shareWebpage(data: ReadableMap?, promise: Promise?) = share(data, "webpage", promise)

    override fun shareMiniProgram(data: ReadableMap?, promise: Promise?) = share(data, "miniProgram", promise)

    /**
     * The three shareTo methods do the reverse: they fix the scene and leave the kind to data.type
     * or webpageUrl.
     */
    override fun shareToSession(data: ReadableMap?, promise: Promise?) =
        share(data, null, promise, SendMessageToWX.Req.WXSceneSession)

    override fun shareToTimeline(data: ReadableMap?, promise: Promise?) =
        share(data, null, promise, SendMessageToWX.Req.WXSceneTimeline)

    override fun shareToFavorite(data: ReadableMap?, promise: Promise?) =
        share(data, null, promise, SendMessageToWX.Req.WXSceneFavorite)

    override fun launchMiniProgram(data: ReadableMap?, promise: Promise?) {
        request(promise) {
            WXLaunchMiniProgram.Req().apply {
                userName = data.str("userName")
                path = data.str("path")
                // JS numbers are read as doubles by int; a missing miniProgramType launches the
                // release version.
                miniprogramType = data.int("miniProgramType", WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE)
            }
        }
    }

    override fun subscribeMessage(data: ReadableMap?, promise: Promise?) {
        request(promise) {
            SubscribeMessage.Req().apply {
                // A missing scene is sent as 0.
                scene = data.int("scene", 0)
                templateID = data.str("templateId")
                reserved = data.str("reserved")
            }
        }
    }

    /** 选择发票：微信卡包中 cardType 为 INVOICE 的卡券 */
    override fun chooseInvoice(data: ReadableMap?, promise: Promise?) {
        request(promise) {
            ChooseCardFromWXCardPackage.Req().apply {
                // The invoice request carries the id the current API was created with, so a
                // registerApp with another id also changes it.
                appId = this@NativeWeChatModule.appId
                cardType = "INVOICE"
                locationId = ""
                cardId = ""
                canMultiSelect = "1"
                signType = data.str("signType")
                cardSign = data.str("cardSign")
                timeStamp = data.str("timeStamp")
                nonceStr = data.str("nonceStr")
            }
        }
    }

    override fun openCustomerService(data: ReadableMap?, promise: Promise?) {
        request(promise) {
            WXOpenCustomerServiceChat.Req().apply {
                corpId = data.str("corpId")
                url = data.str("url")
            }
        }
    }

    override fun pay(data: ReadableMap?, promise: Promise?) {
        request(promise) {
            PayReq().apply {
                // As with invoices, the pay request's appId is the id of the API it is sent
                // through.
                appId = this@NativeWeChatModule.appId
                partnerId = data.str("partnerId")
                prepayId = data.str("prepayId")
                nonceStr = data.str("nonceStr")
                timeStamp = data.str("timeStamp")
                packageValue = data.str("package")
                sign = data.str("sign")
                extData = data.str("extData")
            }
        }
    }

    /** 系统分享：文本链接 */
    override fun shareUrlBySystem(data: ReadableMap?, promise: Promise?) {
        // A missing title or url is left out; e.g. title T and url U give "T\nU", only U gives
        // "U", and neither gives an empty text.
        val text = listOfNotNull(data.str("title"), data.str("url")).joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, data.str("title"))
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startChooser(intent, data.str("title"), promise)
    }

    /** 系统分享：图片先放进缓存目录，再经 MineFileProvider 给出 content:// 地址 */
    override fun shareImageBySystem(data: ReadableMap?, promise: Promise?) {
        val source = data.str("imageUrl")
        // Copying may download, so it runs on the worker and only the chooser is posted back to
        // the main thread. A null imageUrl throws inside the try and resolves false with its
        // message.
        worker.execute {
            try {
                val file = copyToCache(source ?: throw IllegalArgumentException("imageUrl 不能为空"))
                val uri = FileProvider.getUriForFile(reactContext, fileAuthority(), file)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                mainHandler.post { startChooser(intent, data.str("title"), promise) }
            } catch (e: Exception) {
                answer(promise, WxResult.fromResult(false, e.message))
            }
        }
    }

    /**
     * The promise resolves true as soon as the chooser starts, not when the user picks a target;
     * an exception while starting it resolves false.
     */
    private fun startChooser(intent: Intent, title: String?, promise: Promise?) {
        try {
            val chooser = Intent.createChooser(intent, title)
            val activity = reactContext.currentActivity
            if (activity != null) {
                activity.startActivity(chooser)
            } else {
                // Without a current activity the chooser is started from the application context,
                // which Android only allows with NEW_TASK.
                reactContext.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            answer(promise, WxResult.fromResult(true, null))
        } catch (e: Exception) {
            answer(promise, WxResult.fromResult(false, e.message))
        }
    }

    /**
     * type: text, imageUrl, imageFile, file, music, video, webpage, miniProgram; null reads
     * data.type (or shares the web page when there is a webpageUrl, else the text). scene: 0
     * session, 1 timeline, 2 favorite, from data.scene unless given.
     */
    private fun share(data: ReadableMap?, type: String?, promise: Promise?, scene: Int? = null) {
        // The kind comes from the explicit type, then data.type, then webpage when webpageUrl is
        // set, else text. E.g. shareToTimeline with only title and webpageUrl shares a web page to
        // the timeline.
        val kind = type ?: data.str("type") ?: if (data.str("webpageUrl") != null) "webpage" else "text"
        // This is always off the main thread because buildMessage may download images or copy
        // files; a null data only fails inside build, so it resolves false like other build
        // errors.
        request(promise, offMainThread = true) {
            SendMessageToWX.Req().apply {
                message = buildMessage(kind, data ?: throw IllegalArgumentException("data 不能为空"))
                // A scene fixed by a shareTo method overrides data.scene; otherwise a missing
                // data.scene means session.
                this.scene = scene ?: data.int("scene", SendMessageToWX.Req.WXSceneSession)
            }
        }
    }

    private fun buildMessage(kind: String, data: ReadableMap): WXMediaMessage {
        // This is the thumbnail byte limit; mini program cards switch it to the SDK's mini program
        // limit below.
        var thumbLimit = WXMediaMessage.THUMB_LENGTH_LIMIT
        val media: WXMediaMessage.IMediaObject = when (kind) {
            "text" -> WXTextObject(data.str("text"))
            "imageUrl", "image" -> WXImageObject(loadBitmap(data.str("imageUrl")))
            "imageFile" -> WXImageObject().apply { imagePath = sharedPath(File(data.str("imageUrl") ?: data.str("imagePath") ?: "")) }
            "file" -> WXFileObject().apply { filePath = sharedPath(copyToCache(data.str("url") ?: data.str("filePath") ?: "", data.str("title"), data.str("ext"))) }
            "music", "audio" -> WXMusicObject().apply {
                musicUrl = data.str("musicUrl")
                musicDataUrl = data.str("musicDataUrl")
                musicLowBandUrl = data.str("musicLowBandUrl")
                musicLowBandDataUrl = data.str("musicLowBandDataUrl")
            }
            "video" -> WXVideoObject().apply {
                videoUrl = data.str("videoUrl")
                videoLowBandUrl = data.str("videoLowBandUrl")
            }
            "miniProgram" -> {
                thumbLimit = WXMediaMessage.MINI_PROGRAM__THUMB_LENGHT
                WXMiniProgramObject().apply {
                    webpageUrl = data.str("webpageUrl")
                    userName = data.str("userName")
                    path = data.str("path")
                    miniprogramType = data.int("miniProgramType", WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE)
                    // Stays false unless the key is present.
                    withShareTicket = data.hasKey("withShareTicket") && data.getBoolean("withShareTicket")
                }
            }
            "webpage", "news" -> WXWebpageObject(data.str("webpageUrl"))
            else -> throw IllegalArgumentException("不支持的分享类型: $kind")
        }
        return WXMediaMessage(media).apply {
            title = data.str("title")
            // Text shares reuse their text as the description when none is given.
            description = data.str("description") ?: if (media is WXTextObject) media.text else null
            val thumbUrl = data.str("thumbImageUrl") ?: data.str("hdImageUrl")
            if (thumbUrl != null) {
                // The thumbnail comes from thumbImageUrl, else hdImageUrl. A load failure throws
                // out of build, so the share resolves false instead of being sent without a
                // thumbnail.
                thumbData = thumb(loadBitmap(thumbUrl), thumbLimit)
            }
        }
    }

    /**
     * Builds the request (off the main thread when it reads images or files) and sends it on the
     * main thread; the promise then waits for WeChat's answer of the same type.
     */
    private fun request(promise: Promise?, offMainThread: Boolean = false, build: () -> BaseReq) {
        val wx = wxApi()
        // The install check runs on the calling thread before anything is built, so a missing
        // WeChat resolves false without reading any image or file.
        if (!wx.isWXAppInstalled) {
            answer(promise, WxResult.fromResult(false, ERR_NOT_INSTALLED))
            return
        }
        val prepare = Runnable {
            val req = try {
                build()
            } catch (e: Exception) {
                // Any build failure, such as bad data, an unreadable image or a missing file,
                // resolves false with its message, and nothing is filed in pending.
                answer(promise, WxResult.fromResult(false, e.message))
                return@Runnable
            }
            mainHandler.post { send(wx, req, promise) }
        }
        // Without offMainThread, build runs on the calling bridge thread; in both cases send
        // itself is posted to the main thread.
        if (offMainThread) worker.execute(prepare) else prepare.run()
    }

    private fun send(wx: IWXAPI, req: BaseReq, promise: Promise?) {
        // The transaction is the type plus a process-wide counter; e.g. the seventh request sent
        // by the process, of type t, gets "t_7".
        req.transaction = "${req.type}_${transactionSeq.incrementAndGet()}"
        // put returns the entry it replaces, and that older promise is rejected with CANCELLED, so
        // at most one promise per type waits at a time.
        pending.put(req.type, Pair(req.transaction, promise))?.second?.reject("CANCELLED", "New WeChat request started")
        // If sendReq returns false, WeChat was never opened, so the entry is removed and the
        // promise resolves false at once.
        if (!wx.sendReq(req)) {
            pending.remove(req.type)
            answer(promise, WxResult.fromResult(false, ERR_SEND_FAILED))
        }
    }

    /** WeChat asks the app for something (opening it from a message): nothing waits for it. */
    override fun onReq(req: BaseReq?) {
        Log.i(TAG, "onReq type=${req?.type}")
    }

    override fun onResp(resp: BaseResp?) {
        resp ?: return
        // An answer of a type nobody waits for, or one whose promise was already settled, is
        // ignored.
        val waiting = pending[resp.type] ?: return
        // An answer to a request that a newer one of its type replaced is dropped.
        if (resp.transaction != null && resp.transaction != waiting.first) {
            return
        }
        // The entry is removed before resolving, so a repeated answer with the same transaction
        // finds nothing to settle.
        pending.remove(resp.type)
        answer(waiting.second, resultOf(resp))
    }

    private fun resultOf(resp: BaseResp): WxResult {
        if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
            // Any non-OK code resolves false with WeChat's errStr, or with errorText's label when
            // errStr is null or empty.
            return WxResult.fromResult(false, resp.errStr?.takeIf { it.isNotEmpty() } ?: errorText(resp.errCode))
        }
        // On success: auth gives the code, a mini program launch its extMsg, invoices the card
        // list string, and subscribe a JSON string of its fields; every other type gives plain
        // true.
        return when (resp) {
            is SendAuth.Resp -> WxResult.fromDataString(resp.code)
            is WXLaunchMiniProgram.Resp -> WxResult.fromDataString(resp.extMsg)
            is ChooseCardFromWXCardPackage.Resp -> WxResult.fromDataString(resp.cardItemList)
            is SubscribeMessage.Resp -> WxResult.fromDataString(JSONObject().apply {
                put("openId", resp.openId)
                put("templateId", resp.templateID)
                put("scene", resp.scene)
                put("action", resp.action)
                put("reserved", resp.reserved)
            }.toString())
            else -> WxResult.fromResult(true, null)
        }
    }

    private fun errorText(errCode: Int): String = when (errCode) {
        BaseResp.ErrCode.ERR_USER_CANCEL -> "用户取消"
        BaseResp.ErrCode.ERR_SENT_FAILED -> "发送失败"
        BaseResp.ErrCode.ERR_AUTH_DENIED -> "授权被拒绝"
        BaseResp.ErrCode.ERR_UNSUPPORT -> "微信不支持"
        BaseResp.ErrCode.ERR_BAN -> "被禁止"
        else -> "错误码 $errCode"
    }

    /**
     * getUriForFile throws unless a FileProvider with this authority is declared, and both system
     * image sharing and sharedPath depend on it.
     */
    private fun fileAuthority() = reactContext.packageName + ".fileprovider"

    /**
     * WeChat from 7.0.13 (support API 0x27000D00) reads shared files through a content:// address
     * it is granted; older versions read the path.
     */
    private fun sharedPath(file: File): String {
        // A missing file throws, and request turns that into a false result.
        if (!file.isFile) throw IllegalArgumentException("文件不存在: ${file.path}")
        if (wxApi().wxAppSupportAPI < FILE_PROVIDER_SUPPORT_API) return file.absolutePath
        val uri = FileProvider.getUriForFile(reactContext, fileAuthority(), copyToCache(file.absolutePath))
        reactContext.grantUriPermission(WECHAT_PACKAGE, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return uri.toString()
    }

    /** http(s) / file: 地址或本地路径，复制到 cache/share 下，FileProvider 才能给出地址 */
    private fun copyToCache(source: String, title: String? = null, ext: String? = null): File {
        // mkdirs runs on every call, so the directory exists before the comparison and the copy
        // below.
        val dir = File(reactContext.cacheDir, "share").apply { mkdirs() }
        val local = if (source.contains("://")) null else File(source)
        // A file already in cache/share is returned as it is; writing a target onto its own source
        // would truncate it before it is read.
        if (local != null && local.parentFile?.canonicalPath == dir.canonicalPath) return local
        // E.g. a source ending in /report.pdf?v=2 with no title gives report.pdf; title Q3 with
        // ext pdf gives Q3.pdf, and a name that already ends in .pdf is not extended.
        val baseName = title ?: source.substringAfterLast('/').substringBefore('?').ifEmpty { "share" }
        val name = if (ext != null && !baseName.endsWith(".$ext")) "$baseName.$ext" else baseName
        val target = File(dir, name)
        // An existing file with the same name is overwritten.
        open(source).use { input -> target.outputStream().use { input.copyTo(it) } }
        return target
    }

    /**
     * Anything containing :// goes through URL, which covers http(s) and file:; everything else is
     * read as a local path.
     */
    private fun open(source: String): InputStream =
        if (source.contains("://")) URL(source).openStream() else File(source).inputStream()

    /** http(s) / file: 地址、data:image base64 或本地路径 */
    private fun loadBitmap(source: String?): Bitmap {
        if (source.isNullOrEmpty()) throw IllegalArgumentException("图片地址不能为空")
        val bitmap = if (source.startsWith("data:image")) {
            // For data:image sources, everything after the first comma is decoded as base64.
            val bytes = Base64.decode(source.substringAfter(","), Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } else {
            open(source).use { BitmapFactory.decodeStream(it) }
        }
        // BitmapFactory returns null for bytes it cannot decode, and that null becomes an error
        // here.
        return bitmap ?: throw IllegalArgumentException("图片无法读取: $source")
    }

    /** 缩略图：最长边 THUMB_SIZE，JPEG 质量递减直到小于 limit 字节 */
    private fun thumb(bitmap: Bitmap, limit: Int): ByteArray {
        // The scale never enlarges; e.g. 600x300 gives scale 0.25 and a 150x75 thumbnail, while
        // 100x80 stays at its size.
        val scale = minOf(1f, THUMB_SIZE.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        var quality = 90
        while (true) {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            // Quality steps through 90, 70, 50, 30, 10; at 10 the bytes are returned even if they
            // are still over the limit.
            if (out.size() < limit || quality <= 10) return out.toByteArray()
            quality -= 20
        }
    }

    private fun ReadableMap?.str(key: String): String? =
        if (this != null && hasKey(key) && !isNull(key)) getString(key) else null

    /**
     * JS numbers arrive as doubles and are truncated, e.g. 2.0 gives 2; a missing or null key
     * gives the default.
     */
    private fun ReadableMap?.int(key: String, default: Int): Int =
        if (this != null && hasKey(key) && !isNull(key)) getDouble(key).toInt() else default

    companion object {
        private const val TAG = "NativeWeChatModule"
        private const val WECHAT_PACKAGE = "com.tencent.mm"
        private const val FILE_PROVIDER_SUPPORT_API = 0x27000D00
        private const val THUMB_SIZE = 150
        private const val ERR_NOT_INSTALLED = "微信未安装或签名校验失败"
        private const val ERR_SEND_FAILED = "请求发送失败"
        private val ZHUOYITONG_MARKS = listOf("droi", "zhuoyitong")
        /**
         * It is shared by all instances, so transactions stay distinct even after the module is
         * recreated.
         */
        private val transactionSeq = AtomicLong()

        /**
         * It is written in init and read by handleIntent, which may run on another thread; being
         * volatile, the newest module is visible there.
         */
        @Volatile
        private var current: WeakReference<NativeWeChatModule>? = null

        /**
         * WeChat's answer, as WXEntryActivity / WXPayEntryActivity received it: the SDK reads it and
         * calls onResp / onReq of the module. False when no module or API is there to read it.
         */
        @JvmStatic
        fun handleIntent(intent: Intent): Boolean {
            // A collected module and a null api, as after invalidate, both give false, and the
            // intent goes unread.
            val module = current?.get() ?: return false
            return module.api?.handleIntent(intent, module) ?: false
        }
    }
}
