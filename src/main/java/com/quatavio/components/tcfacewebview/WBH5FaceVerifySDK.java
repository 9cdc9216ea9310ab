package com.quatavio.components.tcfacewebview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

/**
 * H5 人脸验证辅助类：设置 webview 参数，判断请求是否来自人脸验证页面，
 * 为页面的录像请求（旧模式）拉起系统录像，并把录制结果交回页面的文件选择回调。
 */
public class WBH5FaceVerifySDK {

    /**
     * 录像请求码，TCFaceWebView / ResultLauncherFragment 以此接收结果
     */
    public static final int VIDEO_REQUEST = 17;

    /**
     * 人脸验证页面所在的域名（及其子域名）
     */
    private static final String[] FACE_VERIFY_HOSTS = {"webank.com", "qcloud.com", "tencentcloudapi.com"};

    private static final WBH5FaceVerifySDK instance = new WBH5FaceVerifySDK();

    /**
     * Callbacks of the page's pending file chooser; whichever is set is answered once, then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    private ValueCallback<Uri[]> mUploadCallbackAboveL;

    private WBH5FaceVerifySDK() {
    }

    public static WBH5FaceVerifySDK getInstance() {
        return instance;
    }

    public void setmUploadMessage(ValueCallback<Uri> uploadMessage) {
        mUploadMessage = uploadMessage;
    }

    public void setmUploadCallbackAboveL(ValueCallback<Uri[]> uploadCallbackAboveL) {
        mUploadCallbackAboveL = uploadCallbackAboveL;
    }

    /**
     * 人脸验证页面需要的 webview 设置：JS、本地存储、无需手势即可播放媒体（摄像头预览）
     */
    public void setWebViewSettings(WebView webView, Context context) {
        if (webView == null) {
            return;
        }
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setTextZoom(100);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    /**
     * 地址是否属于人脸验证页面
     */
    public boolean isTencentH5FaceVerify(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String faceHost : FACE_VERIFY_HOSTS) {
            if (host.equals(faceHost) || host.endsWith("." + faceHost)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 文件选择请求是否为人脸验证页面的录像请求：请求的类型为视频，且（能判断时）当前页面属于人脸验证
     */
    public boolean isTencentH5FaceVerify(WebView webView, WebChromeClient.FileChooserParams fileChooserParams, String acceptType) {
        String type = acceptType;
        if (fileChooserParams != null && fileChooserParams.getAcceptTypes() != null
            && fileChooserParams.getAcceptTypes().length > 0) {
            type = fileChooserParams.getAcceptTypes()[0];
        }
        if (type == null || !type.contains("video")) {
            return false;
        }
        return webView == null || isTencentH5FaceVerify(webView.getUrl());
    }

    /**
     * 旧版 webview（API 21 以下）的录像请求：拉起前置摄像头录像
     */
    public boolean recordVideoForApiBelow21(ValueCallback<Uri> uploadMsg, String acceptType, TCFaceWebView faceWebView) {
        if (uploadMsg == null || faceWebView == null) {
            return false;
        }
        mUploadMessage = uploadMsg;
        faceWebView.launchIntent(VIDEO_REQUEST, videoCaptureIntent());
        return true;
    }

    /**
     * API 21 及以上的录像请求：拉起前置摄像头录像
     */
    public boolean recordVideoForApi21(WebView webView, ValueCallback<Uri[]> filePathCallback, TCFaceWebView faceWebView,
        WebChromeClient.FileChooserParams fileChooserParams) {
        if (filePathCallback == null || faceWebView == null) {
            return false;
        }
        mUploadCallbackAboveL = filePathCallback;
        faceWebView.launchIntent(VIDEO_REQUEST, videoCaptureIntent());
        return true;
    }

    private static Intent videoCaptureIntent() {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
        // 前置摄像头
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        return intent;
    }

    /**
     * 录像结果交回页面：成功时为录像的 Uri，取消或失败时为 null（页面可再次发起）
     */
    public boolean receiveH5FaceVerifyResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != VIDEO_REQUEST) {
            return false;
        }
        Uri result = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(result == null ? null : new Uri[]{result});
            mUploadCallbackAboveL = null;
        } else if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
        return true;
    }

    /**
     * 放弃本次请求：答复页面（null），使页面可以再次发起选择
     */
    public void resetReceive() {
        if (mUploadCallbackAboveL != null) {
            mUploadCallbackAboveL.onReceiveValue(null);
            mUploadCallbackAboveL = null;
        }
        if (mUploadMessage != null) {
            mUploadMessage.onReceiveValue(null);
            mUploadMessage = null;
        }
    }
}
