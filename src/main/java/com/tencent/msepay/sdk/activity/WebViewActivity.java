/*
 * Hosts the main payment page inside a WebView and links it to an IWXAPI handle. onCreate reads
 * appId, url, callbackId and navigation styling from intent extras, bails out to the main activity
 * when appId or url is missing, registers the IWXAPI, then exposes a WebJsBridge to page script as
 * "ReactNativeWebView". The bridge calls back into callJsMethod to answer the page and into
 * handlePayComplete to report the result through the PayCallback2 registered under callbackId.
 * onPause and onResume dispatch a 'pagevisibilitychange' event to the page, and onDestroy releases
 * the WebView, the IWXAPI registration and the receiver.
 */
package com.tencent.msepay.sdk.activity;

import payment.client.ActivityLauncher;
import payment.client.Logger;
import payment.client.LoggingWebViewClient;
import payment.client.WebChromeHandler;

import callback.PayCallbackRegistry;
import callback.PayCallback2;

import res.IdRes;
import res.LayoutRes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.msepay.sdk.jsbridge.WebJsBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = WebViewActivity.class.getSimpleName();

    /**
     * The constant's name is spliced into the scripts, giving the event name
     * 'pagevisibilitychange' and the handler property document.onpagevisibilitychange.
     */
    private enum PageEvent {
        pagevisibilitychange,
    }

    private WebView webView;

    private String url;

    private String appId;

    /**
     * Key used to look up the PayCallback2 in PayCallbackRegistry when the page reports
     * completion.
     */
    private String callbackId;

    private Bitmap navigationIcon;
    private String navigationBackground;

    private IWXAPI wxApi;

    private BroadcastReceiver receiver;

    private ImageButton backButton;

    private FrameLayout container;

    /**
     * Collects all bytes first and decodes once as UTF-8, so a multi-byte character split across
     * two 1024-byte reads is still decoded correctly. Returns null on an IOException and leaves
     * closing the stream to the caller.
     */
    private String readStream(InputStream is) {
        try {
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            int read;
            while ((read = is.read(buffer)) != -1) {
                builder.write(buffer, 0, read);
            }

            return builder.toString("UTF-8");
        } catch (IOException e) {
            Logger.logException(TAG, e, "readFromStream");
        }

        return null;
    }

    /**
     * Returns "" if opening the asset throws, but null if the read fails inside readStream, which
     * catches its own IOException.
     */
    private String readAssetText(String name) {
        String text = "";
        try {
            InputStream input = getAssets().open(name);
            text = readStream(input);
            input.close();
        } catch (Exception e) {
            Logger.logException(TAG, e, "getHtmlData");
        }

        return text;
    }

    /**
     * On a missing appId or url it opens the main activity and finishes; onCreate then returns
     * before registering anything, and the null checks in onDestroy cover the fields left unset.
     */
    private boolean checkRequiredParams() {
        if (appId == null || url == null) {
            ActivityLauncher.startMainActivity(this);
            finish();
            return false;
        }

        return true;
    }

    /**
     * Must run before the bridge is created in onCreate, because WebJsBridge receives this.wxApi
     * at construction and would otherwise hold null. The receiver re-registers appId on the
     * refresh broadcast and is unregistered in onDestroy.
     */
    private void registerWxApp() {
        Logger.logDebug(TAG, "regToWx, appId = " + appId);

        wxApi = WXAPIFactory.createWXAPI(this, appId, false);
        wxApi.registerApp(appId);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(appId);
            }
        };

        registerReceiver(receiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    /**
     * Posted to the WebView's thread because bridge methods arrive on a background thread. For
     * method "cb1" and params "{}" the evaluated script is "javascript:cb1({});", so params must
     * already be script text such as JSON.
     */
    public void callJsMethod(final String method, final String params) {
        Logger.logInfo(TAG, "callJSMethod, method = " + method + ", params = " + params);
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript("javascript:" + method + "(" + params + ");", null);
            }
        });
    }

    /**
     * Passes -1 and a map holding order_no and pay_status (each "" when absent) to the registered
     * callback. The screen finishes in every case, whether the callback is missing or throws.
     */
    public void handlePayComplete(JSONObject data) {
        Logger.logInfo(TAG, "onPayComplete, data = " + data);
        PayCallback2 callback = PayCallbackRegistry.getCallback(callbackId);
        if (callback != null) {
            try {
                HashMap<String, String> map = new HashMap<>();
                map.put("order_no", data.optString("order_no", ""));
                map.put("pay_status", data.optString("pay_status", ""));
                callback.onResult(-1, map);
            } catch (Exception e) {
                Logger.logException(TAG, e, "onPayComplete");
            }
        } else {
            Logger.logError(TAG, "onPayComplete callback is null");
        }

        finish();
    }

    public void loadPage() {
        Logger.logInfo(TAG, "loadUrl, url = " + url);
        // The value "debug" switches to the bundled mse-test.html asset and turns on WebView
        // content debugging for all WebViews in the app; url is non-null here because
        // checkRequiredParams ran first.
        if (!url.equals("debug")) {
            webView.loadUrl(url);
        } else {
            WebView.setWebContentsDebuggingEnabled(true);
            webView.loadData(readAssetText("mse-test.html"), "text/html; charset=UTF-8", null);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.msepay_back) {
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.msepay_webview);

        appId = getIntent().getStringExtra("appId");
        url = getIntent().getStringExtra("url");
        callbackId = getIntent().getStringExtra("callbackId");
        navigationIcon = (Bitmap) getIntent().getParcelableExtra("navigationIcon");
        navigationBackground = getIntent().getStringExtra("navigationBackground");

        if (!checkRequiredParams()) {
            return;
        }

        registerWxApp();

        webView = findViewById(IdRes.msepay_webview);
        backButton = findViewById(IdRes.msepay_back);
        container = findViewById(IdRes.msepay_navigation);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);

        webView.addJavascriptInterface(new WebJsBridge(this, this.wxApi), "ReactNativeWebView");
        webView.setWebChromeClient(new WebChromeHandler());
        webView.setWebViewClient(new LoggingWebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {

                // Runs "document.onpagevisibilitychange = null;" after each finished load,
                // clearing any handler assigned to that property by then; listeners added with
                // addEventListener are not touched.
                webView.evaluateJavascript(
                        "document.on" + PageEvent.pagevisibilitychange + " = null;", null);
                super.onPageFinished(view, url);
            }
        });

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.WHITE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        if (navigationIcon != null) {
            backButton.setImageBitmap(navigationIcon);
        }

        // Must be a string Color.parseColor accepts, such as "#FFFFFF"; anything else throws
        // IllegalArgumentException out of onCreate.
        if (navigationBackground != null) {
            backButton.setBackgroundColor(Color.parseColor(navigationBackground));
            container.setBackgroundColor(Color.parseColor(navigationBackground));
        }
        backButton.setOnClickListener(this);
        loadPage();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }

            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.loadUrl("about:blank");
            webView.onPause();
            webView.removeAllViews();
            webView.destroyDrawingCache();
            webView.destroy();
            webView = null;
        }

        // Both stay null when onCreate returned early, which is why they are checked.
        if (wxApi != null) {
            wxApi.unregisterApp();
        }

        if (receiver != null) {
            unregisterReceiver(receiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onPause() {
        // Dispatches a plain Event named 'pagevisibilitychange' with hidden set to true; onResume
        // sends the same event with hidden false, so the page sees both through one listener on
        // document.
        String script = "var event=new Event('"
                + PageEvent.pagevisibilitychange + "');"
                + "event.hidden=true;" + "document.dispatchEvent(event);";
        webView.evaluateJavascript(script, null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();

            String script = "var event=new Event('"
                    + PageEvent.pagevisibilitychange + "');"
                    + "event.hidden=false;" + "document.dispatchEvent(event);";
            webView.evaluateJavascript(script, null);
        }
    }
}
