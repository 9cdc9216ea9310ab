package com.quatavio.components.tcfacewebview;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 辅助H5人脸验证的WebChromeClient，处理相机权限请求与文件选择
 */
public class H5FaceWebChromeClient extends WebChromeClient {

    private static final String TAG = "H5FaceWebChromeClient";
    /**
     * These fields keep the latest pending request and callbacks. The enter* methods read them
     * later, after the camera permission result arrives.
     */
    private PermissionRequest request;
    private ValueCallback<Uri[]> filePathCallback;
    private WebChromeClient.FileChooserParams fileChooserParams;
    private WebView webView;

    private ValueCallback<Uri> uploadMsg;
    private String acceptType;
    private TCFaceWebView faceWebView;

    public H5FaceWebChromeClient(TCFaceWebView faceWebView) {
        this.faceWebView = faceWebView;
    }

    /**
     * Returns true only when the SDK accepted the stored callback. belowApi21 picks the uploadMsg
     * path set by openFileChooser or the filePathCallback path set by onShowFileChooser.
     */
    public boolean enterOldModeFaceVerify(boolean belowApi21) {
        if (belowApi21) {
            if (WBH5FaceVerifySDK.getInstance().recordVideoForApiBelow21(uploadMsg, acceptType, faceWebView)) {
                return true;
            }
        } else {
            if (WBH5FaceVerifySDK.getInstance()
                .recordVideoForApi21(webView, filePathCallback, faceWebView, fileChooserParams)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forgets the chooser callbacks once the SDK has answered them (resetReceive), so a later
     * permission re-check does not hand an already answered callback to the SDK again.
     */
    void clearFileChooser() {
        this.filePathCallback = null;
        this.uploadMsg = null;
    }

    public void enterTrtcFaceVerify() {

        // All requested resources are granted only if the origin passes the check again. With no
        // stored request, the page goes back in history when it can. A stored request with a null
        // origin does nothing.
        if(request!=null && request .getOrigin()!=null){
            if (WBH5FaceVerifySDK.getInstance().isTencentH5FaceVerify(request.getOrigin().toString())) {
                request.grant(request.getResources());
                Uri uri = request.getOrigin();
            }
        }else if(request==null){
            if (webView!=null&&webView.canGoBack()){
                webView.goBack();
            }
        }

    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        // Every JavaScript confirm is accepted at once without showing any dialog.
        result.confirm();
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        return super.onJsPrompt(view, url, message, defaultValue, result);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Only matching requests are stored. Granting waits for the app's camera permission; other
        // requests are neither granted nor denied here.
        if (null != request && null != request.getOrigin()&& WBH5FaceVerifySDK.getInstance().isTencentH5FaceVerify(request.getOrigin().toString())) {
            this.request = request;
            if(faceWebView!=null){
                faceWebView.requestCameraPermission(true,false);
            }

        }
    }

    /**
     * Tell the client to show a file chooser.
     *
     * @param webView           The WebView instance that is initiating the request.
     * @param filePathCallback Invoke this callback to supply the list of paths to files to upload, or NULL
     *                          to cancel. Must only be called if the {@link WebChromeClient#onShowFileChooser(WebView,
     *                          ValueCallback, FileChooserParams)} implementation returns true.
     * @param fileChooserParams Describes the mode of file chooser to be opened, and options to be used with
     *                          it.
     */
    @TargetApi(21)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
        FileChooserParams fileChooserParams) {
        if (null != fileChooserParams && null != fileChooserParams.getAcceptTypes()
            && fileChooserParams.getAcceptTypes().length > 0) {
            String type = fileChooserParams.getAcceptTypes()[0];
        }
        // The chooser state is stored only when the check passes. The method returns true only in
        // that case; other pages get the default chooser handling.
        if (WBH5FaceVerifySDK.getInstance().isTencentH5FaceVerify(webView, fileChooserParams, null)) {
            this.webView = webView;
            this.filePathCallback = filePathCallback;
            this.fileChooserParams = fileChooserParams;
            WBH5FaceVerifySDK.getInstance().setmUploadCallbackAboveL(filePathCallback);
            if (faceWebView != null) {
                faceWebView.requestCameraPermission(false,false);
            }
            return true;
        }
        return super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    /**
     * Passes belowApi21 as true so a granted permission takes the uploadMsg path.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        if (WBH5FaceVerifySDK.getInstance().isTencentH5FaceVerify(null, null, acceptType)) {
            this.uploadMsg = uploadMsg;
            this.acceptType = acceptType;
            WBH5FaceVerifySDK.getInstance().setmUploadMessage(uploadMsg);
            if (faceWebView != null) {
                faceWebView.requestCameraPermission(false,true);
            }
        }
    }

}
