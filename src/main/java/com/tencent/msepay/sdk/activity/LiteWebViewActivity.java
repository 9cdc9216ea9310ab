package com.tencent.msepay.sdk.activity;

import res.IdRes;
import res.LayoutRes;

import payment.client.ActivityLauncher;
import payment.client.LoggingWebViewClient;
import payment.client.Logger;
import payment.client.WebChromeHandler;

import model.JsResult2;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tencent.msepay.sdk.jsbridge.LiteJsBridge;

public class LiteWebViewActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = LiteWebViewActivity.class.getSimpleName();

    private String url;
    /**
     * Defaults to true; onCreate overwrites it from the "isFinish" extra, which
     * WebJsBridge.openWebView sets from the page's request.
     */
    private boolean finishAfterOpen = true;
    private WebView webView;

    private TextView titleView;

    private ImageButton backButton;

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.msepay_lite_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes.msepay_lite_webview);

        // Read only here: a later onNewIntent updates getIntent() but does not reload url or
        // finishAfterOpen.
        url = getIntent().getStringExtra("url");
        finishAfterOpen = getIntent().getBooleanExtra("isFinish", true);
        webView = findViewById(IdRes.msepay_lite_webview);
        titleView = findViewById(IdRes.msepay_lite_title);
        backButton = findViewById(IdRes.msepay_lite_back);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setTextZoom(100);

        LiteWebViewActivity activity = this;
        webView.addJavascriptInterface(new LiteJsBridge(activity), "ReactNativeWebView");
        webView.setWebChromeClient(new WebChromeHandler() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty or null titles leave the previous text in place.
                if (!TextUtils.isEmpty(title)) {
                    titleView.setText(title);
                }
            }

        });

        webView.setWebViewClient(new LoggingWebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                if (url.startsWith("http") || url.startsWith("https") || url.startsWith("jsbridge") || url.startsWith("intent://")) {
                    return super.shouldOverrideUrlLoading(webView, url);
                } else {
                    // Other schemes are handed to an external app.
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        JsResult2 res = ActivityLauncher.startActivity(activity, intent);
                        // Closes only when finishAfterOpen is set and the launcher reports
                        // success; a failed launch keeps the page open.
                        if (finishAfterOpen && res.getCode() == JsResult2.ResultCode.success) {
                            activity.finish();
                        }

                        Logger.logInfo(TAG, "shouldOverrideUrlLoading, url = " + url);
                    } catch (Exception e) {
                        Logger.logException(TAG, e, "shouldOverrideUrlLoading exception, url = " + url);
                    }

                    // Returned on this whole branch, including after an exception, so the WebView
                    // itself never loads the non-web URL.
                    return true;
                }
            }
        });

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(Color.WHITE);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        backButton.setOnClickListener(this);
        // Loaded last, after the bridge, clients and back-button listener are attached, so the
        // first page load already goes through them.
        webView.loadUrl(url);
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
            // Clearing the field lets onResume skip a destroyed WebView.
            webView = null;
        }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.resumeTimers();
            webView.onResume();
        }
    }
}
