/*
 * Receives JSON messages from WebViewActivity's page through postMessage and dispatches on the
 * "method" field to handlers that launch a mini program, share a web page, open an external URL or
 * a LiteWebViewActivity, report payment completion, answer capability and device queries, or close
 * the window. Each handler except closeWindow and handlePayComplete answers by wrapping a
 * JsResult2 into a code, message and data JSON object and passing it with the page's callback name
 * to WebViewActivity.callJsMethod. The shared IWXAPI comes from the activity, which registers it
 * before creating this bridge.
 */
package com.tencent.msepay.sdk.jsbridge;

import model.JsResult2;

import payment.client.ActivityLauncher;
import payment.client.Logger;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.msepay.sdk.activity.LiteWebViewActivity;
import com.tencent.msepay.sdk.activity.WebViewActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONObject;

public class WebJsBridge {
    private static final String TAG = "a";
    private final WebViewActivity activity;
    private final IWXAPI wxApi;

    public WebJsBridge(WebViewActivity activity, IWXAPI wxApi) {
        this.activity = activity;
        this.wxApi = wxApi;
    }

    /**
     * Appends the current millisecond clock to the prefix, so "webpage" at 12345 ms gives
     * "webpage12345"; a null prefix yields just the digits. Two calls in the same millisecond get
     * the same value.
     */
    private String buildTransaction(String transaction) {
        return (transaction == null) ? String.valueOf(System.currentTimeMillis()) : (transaction + System.currentTimeMillis());
    }

    // Mini program type: 1 = development, 2 = trial, 0 = release.
    private int parseMiniProgramType(String str) {
        // Matching is exact and case-sensitive: "trial" gives 2, while "Develop", "" or the
        // "release" default all fall through to 0.
        if ("develop".equals(str)) {
            return 1;
        } else if ("trial".equals(str)) {
            return 2;
        } else {
            return 0;
        }
    }

    /**
     * Fetches the image synchronously on the calling thread, which for postMessage is the
     * WebView's bridge thread, and re-encodes it as PNG. An IOException yields an empty array,
     * which shareWebpage treats as no thumbnail.
     */
    private byte[] downloadThumbnail(String url) {
        try {
            URL myFileUrl = new URL(url);
            try (InputStream is = myFileUrl.openStream()) {
                Bitmap bmp = BitmapFactory.decodeStream(is);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);

                return baos.toByteArray();
            }
        } catch (IOException e) {
            Logger.logException(TAG, e, "imageUrlToBytes");
        }

        return new byte[0];
    }

    public void closeWindow() {
        activity.finish();
    }

    /**
     * The code field takes the ResultCode's value, and with org.json a null message or data drops
     * that key instead of writing null.
     */
    public void sendCallback(String callbackName, JsResult2 result) {
        try {
            JSONObject res = new JSONObject();
            res.put("code", result.getCode().getValue());
            res.put("message", result.getMessage());
            res.put("data", result.getData());
            activity.callJsMethod(callbackName, res.toString());
        } catch (Exception e) {
            Logger.logException(TAG, e, "callback");
        }
    }

    public void isApiSupported(JSONObject data, String callbackName) {
        Logger.logDebug(TAG, "canIUse, data = " + data);
        try {
            String name = data.getString("method");
            // Keep this list in step with the branches in postMessage; both name the same eight
            // methods, and lookup is an exact, case-sensitive match.
            String[] methods = new String[]{
                    "MicroPay.openWechatMiniProgram",
                    "MicroPay.shareToWechat",
                    "MicroPay.openURL",
                    "MicroPay.onPayComplete",
                    "MicroPay.canIUse",
                    "MicroPay.getSystemInfo",
                    "MicroPay.closeWindow",
                    "MicroPay.openWebview",
            };

            boolean result = false;
            for (String method : methods) {
                // 若存在，则返回true
                if (method.equals(name)) {
                    result = true;
                    break;
                }
            }

            // For {"method":"MicroPay.openURL"} the page receives data {"result":true}; for
            // "MicroPay.openUrl" it receives {"result":false}, still with a success code.
            JSONObject jsDatas = new JSONObject().put("result", result);
            JsResult2 res = new JsResult2(JsResult2.ResultCode.success, "success", jsDatas);
            sendCallback(callbackName, res);
        } catch (Exception e) {
            // Reached when params were absent (data is null) or had no "method" key; the exception
            // message becomes the callback's message.
            JsResult2 res = new JsResult2(JsResult2.ResultCode.fail, e.getMessage(), new JSONObject());
            sendCallback(callbackName, res);
            Logger.logException(TAG, e, "canIUse");
        }
    }

    public void querySystemInfo(JSONObject data, String callbackName) {
        Logger.logDebug(TAG, "getSystemInfo, data = " + data);
        try {
            // Screen size comes from the default display's pixel metrics; data is only logged.
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            JSONObject systemInfo = new JSONObject();
            systemInfo.put("model", Build.MODEL);
            systemInfo.put("screenWidth", dm.widthPixels);
            systemInfo.put("screenHeight", dm.heightPixels);
            systemInfo.put("system", "Android" + " " + Build.VERSION.RELEASE);
            systemInfo.put("platform", "android");
            systemInfo.put("SDKVersion", "1.0.2");
            sendCallback(callbackName, new JsResult2(JsResult2.ResultCode.success, "success", systemInfo));
        } catch (Exception e) {
            JsResult2 res = new JsResult2(JsResult2.ResultCode.fail, e.getMessage(), new JSONObject());
            sendCallback(callbackName, res);
            Logger.logException(TAG, e, "getSystemInfo");
        }
    }

    public void handlePayComplete(JSONObject data, String callbackName) {
        Logger.logDebug(TAG, "onPayComplete, data = " + data);
        // No JS callback is sent here; the activity reports to its PayCallback2 and finishes, so
        // callbackName goes unused.
        activity.handlePayComplete(data);
    }

    public String launchMiniProgram(JSONObject data, String callbackName) {
        Logger.logDebug(TAG, "openMiniProgram, params = " + data + ", callbackName = " + callbackName);
        try {
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            // mp_username is required and a missing one lands in the fail callback; mp_path
            // defaults to "" and mp_version to "release", which maps to type 0.
            req.userName = data.getString("mp_username");
            req.path = data.optString("mp_path", "");
            req.miniprogramType = parseMiniProgramType(data.optString("mp_version", "release"));
            wxApi.sendReq(req);
            // A success result is sent once sendReq has been called; the boolean sendReq returns
            // is not examined.
            sendCallback(callbackName, new JsResult2(JsResult2.ResultCode.success, "success", new JSONObject()));
        } catch (Exception e) {
            sendCallback(callbackName, new JsResult2(JsResult2.ResultCode.fail, e.getMessage(), new JSONObject()));
            Logger.logException(TAG, e, "openMiniProgram");
        }

        return "openMiniProgram";
    }

    public String openExternalUrl(JSONObject data, String callbackName) {
        Logger.logDebug(TAG, "openUrl, params = " + data);

        try {
            Uri uri = Uri.parse(data.getString("url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Success or failure comes from ActivityLauncher's result; its data is replaced with
            // an empty object so the page always receives a data key.
            JsResult2 res = ActivityLauncher.startActivity(activity, intent);
            res.setData(new JSONObject());
            sendCallback(callbackName, res);
        } catch (Exception e) {
            sendCallback(callbackName, new JsResult2(JsResult2.ResultCode.fail, e.getMessage(), new JSONObject()));
            Logger.logException(TAG, e, "openUrl");
        }

        return "openUrl";
    }

    public String openWebView(JSONObject data, String callbackName) {
        try {
            String url = data.getString("url");
            // isFinish defaults to true and is passed with url as the extras LiteWebViewActivity
            // reads in onCreate, deciding whether that screen closes after handing a link to
            // another app.
            boolean finishAfterOpen = data.optBoolean("isFinish", true);
            Intent intent = new Intent(activity, LiteWebViewActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("isFinish", finishAfterOpen);
            JsResult2 res = ActivityLauncher.startActivity(activity, intent);
            res.setData(new JSONObject());
            sendCallback(callbackName, res);
        } catch (Exception e) {
            sendCallback(callbackName, new JsResult2(JsResult2.ResultCode.fail, e.getMessage(), new JSONObject()));
            Logger.logException(TAG, e, "openWebview");
        }

        return "openWebview";
    }

    public String shareWebpage(JSONObject data, String callbackName) {
        Logger.logDebug(TAG, "shareToWechat, params = " + data + ", callbackName = " + callbackName);
        try {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = data.getString("shareUrl");

            WXMediaMessage msg = new WXMediaMessage(webpage);

            msg.title = data.optString("title", "腾讯微企付");
            msg.description = data.optString("description", "");
            String imageUrl = data.optString("imageUrl", "");
            // A 40000-byte image is over the 32768-byte limit and is only logged, and an empty
            // array from a failed download is skipped; in both cases the share still goes out
            // without thumbData.
            if (!imageUrl.isEmpty()) {
                byte[] bytes = downloadThumbnail(imageUrl);
                if (bytes.length > 32768) {
                    Logger.logError(TAG, "shareToWechat", "缩略图大小不能超过32KB");
                } else if (bytes.length > 0) {
                    msg.thumbData = bytes;
                }
            }

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Tags the request with a time-based transaction id.
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;

            wxApi.sendReq(req);
            sendCallback(callbackName, new JsResult2(JsResult2.ResultCode.success, "success", new JSONObject()));
        } catch (Exception e) {
            sendCallback(callbackName, new JsResult2(JsResult2.ResultCode.fail, e.getMessage(), new JSONObject()));
            Logger.logException(TAG, e, "shareToWechat");
        }

        return "shareToWechat";
    }

    /**
     * 接收页面事件
     *
     * @param message 事件消息
     */
    @JavascriptInterface
    public void postMessage(String message) {
        Logger.logInfo(TAG, "postMessage, message = " + message);
        try {
            JSONObject content = new JSONObject(message);
            String method = content.getString("method");
            // params is optional and becomes null when absent, so handlers that read it, such as
            // isApiSupported, fail into their catch and send a fail callback; callback is
            // required, and without it getString throws before dispatch, so even closeWindow needs
            // a callback key.
            JSONObject data = content.has("params") ? content.getJSONObject("params") : null;
            String callbackName = content.getString("callback");
            // A message {"method":"MicroPay.getSystemInfo","callback":"cb"} routes to
            // querySystemInfo, which answers via callJsMethod("cb", ...). Unrecognized methods
            // match no branch and get no reply, and the String names some handlers return are
            // discarded.
            if (method.equals("MicroPay.openWechatMiniProgram")) {
                launchMiniProgram(data, callbackName);
            } else if (method.equals("MicroPay.shareToWechat")) {
                shareWebpage(data, callbackName);
            } else if (method.equals("MicroPay.openURL")) {
                openExternalUrl(data, callbackName);
            } else if (method.equals("MicroPay.onPayComplete")) {
                handlePayComplete(data, callbackName);
            } else if (method.equals("MicroPay.canIUse")) {
                isApiSupported(data, callbackName);
            } else if (method.equals("MicroPay.getSystemInfo")) {
                querySystemInfo(data, callbackName);
            } else if (method.equals("MicroPay.closeWindow")) {
                closeWindow();
            } else if (method.equals("MicroPay.openWebview")) {
                openWebView(data, callbackName);
            }
        } catch (Exception e) {
            Logger.logException(TAG, e, "postMessage");
        }
    }
}
