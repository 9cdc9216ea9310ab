/*
 * Hosts a face-verification web page and handles camera permission for it. The chrome client calls
 * requestCameraPermission when the page asks for the camera or a file chooser. If the permission
 * is held, the client's verify path runs at once; otherwise PermissionAction asks the user and
 * onRequestPermissionsResult routes the answer by request code. A denial shows a dialog offering
 * the app's settings screen. Returning from settings, through the headless ResultLauncherFragment
 * and OnResultListener, re-runs the permission check with the stored belowApi21 flag, while video
 * results carrying VIDEO_REQUEST go to WBH5FaceVerifySDK.
 */
package com.quatavio.components.tcfacewebview;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.quatavio.base.lifecycle.KtxActivityManger;
import com.quatavio.context.PermissionAction;

import io.sentry.android.core.SentryLogcatAdapter;

/**
 * 腾讯人脸验证 webview 自定义控件，可在布局文件中引用，最后调用<br/>
 * {@link TCFaceWebView#loadSourceUrl(String)} 访问资源路径
 */
public class TCFaceWebView extends WebView implements OnResultListener {

    private static final String TAG = "TCFaceWebView";
    /**
     * Each code serves both as the permission request code and as the activity request code for
     * the settings screen, so handleActivityResult can tell which verify path to re-check.
     */
    public static final int PERMISSION_QUEST_OLD_CAMERA_VERIFY = 0xb;
    public static final int PERMISSION_QUEST_TRTC_CAMERA_VERIFY = 0xc;
    /**
     * Stored by requestCameraPermission, so the asynchronous permission callback and a later
     * return from settings reuse the value from the original request.
     */
    private boolean belowApi21;
    private Context context;

    /**
     * Stays null when the focused activity at construction is not a FragmentActivity;
     * enterSettingActivity checks it to choose how to launch.
     */
    private ResultLauncherFragment resultFragment;

    private H5FaceWebChromeClient webViewClient;

    /**
     * Every constructor runs initResultFragment before initWebView. Both read the focused
     * activity, so the fragment and the SDK web settings are tied to whichever activity has focus
     * when the view is built.
     */
    public TCFaceWebView(final Context context) {
        super(context);
        this.context = context;
        initResultFragment();
        initWebView();
    }

    public TCFaceWebView(final Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initResultFragment();
        initWebView();
    }

    public TCFaceWebView(final Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        initResultFragment();
        initWebView();
    }

    public TCFaceWebView(final Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        super(context, attributeSet, defStyleAttr, defStyleRes);
        this.context = context;
        initResultFragment();
        initWebView();
    }

    /**
     * Runs right after the warning dialog is shown on a denial, so the page's pending callbacks
     * are answered whether or not the user later opens settings.
     */
    private void askPermissionError() {
        WBH5FaceVerifySDK.getInstance().resetReceive();
        // The page's chooser callbacks are answered now; a later re-check must not use them again.
        webViewClient.clearFileChooser();
    }

    private int checkSdkPermission(String permision) {
        return ContextCompat.checkSelfPermission(context, permision);
    }

    /**
     * The settings screen is started only if some activity resolves the intent. It is started through
     * the result fragment with requestCode, or from the focused activity when there is no fragment.
     */
    private void enterSettingActivity(int requestCode) {
        // Builds a package: URI for this app so ACTION_APPLICATION_DETAILS_SETTINGS opens this
        // app's own details page.
        Uri packageURI = Uri.fromParts("package", context.getApplicationContext().getPackageName(), null);
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
        if (context.getPackageManager().resolveActivity(intent, 0) != null) {
            if (null != resultFragment) {
                launchIntent(requestCode, intent);
            } else {
                KtxActivityManger.INSTANCE.getFocusedActivity().startActivityForResult(intent, requestCode);
            }
        }
    }

    private void initResultFragment() {
        // 仅当当前焦点Activity为FragmentActivity时，在其上挂载用于接收结果的Fragment
        if (KtxActivityManger.INSTANCE.getFocusedActivity() instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) KtxActivityManger.INSTANCE.getFocusedActivity();
            if (activity != null) {
                // Reuses a fragment already attached under the tag, for example one added by an
                // earlier view in the same activity, and points its listener at this view.
                resultFragment = (ResultLauncherFragment) activity.getSupportFragmentManager().findFragmentByTag("ResultFragment");
                if (resultFragment == null) {
                    resultFragment = new ResultLauncherFragment(this);
                    // commit() is asynchronous, so the fragment is attached on a later main-thread
                    // pass, not within the constructor.
                    activity.getSupportFragmentManager().beginTransaction().add(resultFragment, "ResultFragment").commit();
                } else {
                    resultFragment.setResultListener(this);
                }
            }
        }
    }

    private void initWebView() {
        // 填充父容器
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This client only defers to the default behaviour. SSL errors are logged before the
        // default handling, which cancels the load.
        setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                getLogTag();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                getLogTag();
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
                SentryLogcatAdapter.e(getLogTag(),"webview访问网址ssl证书无效！");
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.getUrl();
                getLogTag();
                return super.shouldOverrideUrlLoading(view, request);
            }
        });

        // Kept in a field so permission callbacks reach the same chrome client that captured the
        // page's permission request and chooser callbacks.
        webViewClient = new H5FaceWebChromeClient(this);
        setWebChromeClient(webViewClient);

        /* 设置webview参数 */
        WBH5FaceVerifySDK.getInstance().setWebViewSettings(this, KtxActivityManger.INSTANCE.getFocusedActivity());

    }

    /**
     * A grant runs the matching verify path. A denial shows the settings dialog and answers the
     * page at once through askPermissionError.
     */
    private void onRequestPermissionsResult(int requestCode, boolean permission) {
        switch (requestCode) {
            case PERMISSION_QUEST_TRTC_CAMERA_VERIFY:
                if (permission) {
                   webViewClient.enterTrtcFaceVerify();
                } else {
                    //弹出提示框，跳转到设置页面
                    openAppDetail(PERMISSION_QUEST_TRTC_CAMERA_VERIFY);
                    askPermissionError();
                }
                break;
            case PERMISSION_QUEST_OLD_CAMERA_VERIFY:
                if (permission) {
                   webViewClient.enterOldModeFaceVerify(this.belowApi21);
                } else {
                    //弹出提示框，跳转到设置页面
                    openAppDetail(PERMISSION_QUEST_OLD_CAMERA_VERIFY);
                    askPermissionError();
                }
            default:
                break;
        }
    }

    /**
     * Returns the Context passed at construction, which is whatever the view was built with and
     * not necessarily an activity.
     */
    static Context getViewContext(TCFaceWebView webview) {
        return webview.context;
    }

    /**
     * Holds the warning dialog currently shown; showWarningDialog overwrites it, and both buttons
     * and onDestroy dismiss and clear it.
     */
    AlertDialog dialog;

    private void openAppDetail(final int requestCode) {
        showWarningDialog(requestCode);
    }

    private void showWarningDialog(final int requestCode) {
        // Not cancelable, so it closes only through a button. The positive button opens the
        // settings screen with the same request code; the negative one calls resetReceive a second
        // time.
        dialog = new AlertDialog.Builder(context).setTitle("权限申请提示")
            .setMessage("请前往设置->应用->权限中打开相关权限，否则功能无法正常运行！")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The dialog parameter shadows the field, hence the explicit
                    // TCFaceWebView.this. The field is cleared so onDestroy does not dismiss the
                    // dialog again.
                    if(TCFaceWebView.this.dialog!=null&&TCFaceWebView.this.dialog.isShowing()){
                        TCFaceWebView.this.dialog.dismiss();
                    }
                    TCFaceWebView.this.dialog=null;
                    enterSettingActivity(requestCode);
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(TCFaceWebView.this.dialog!=null&&TCFaceWebView.this.dialog.isShowing()){
                        TCFaceWebView.this.dialog.dismiss();
                    }
                    TCFaceWebView.this.dialog=null;
                    WBH5FaceVerifySDK.getInstance().resetReceive();
                }
            })
            .setCancelable(false)
            .show();
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * 发起页面跳转的请求
     *
     * @param requestCode 请求码
     * @param intent      需要跳转到的Activity对应的意图
     */
    public void launchIntent(int requestCode, Intent intent) {
        // Without a fragment, when the focused activity is not a FragmentActivity or no activity had focus,
        // the launch is silently dropped.
        if (null != resultFragment) {
            resultFragment.launchIntent(requestCode, intent);
        }
    }

    /**
     * 加载网址
     *
     * @param url 网址
     */
    public void loadSourceUrl(String url) {
        this.loadUrl(url);
    }

    /**
     * {@link OnResultListener#onActivityResult(int, ActivityResult)} 获取返回响应
     */
    @Override
    public void onActivityResult(int requestCode, ActivityResult activityResult) {
        // Unpacks ActivityResult so fragment results reach handleActivityResult in its
        // (requestCode, resultCode, data) form.
        this.handleActivityResult(requestCode, activityResult.getResultCode(), activityResult.getData());
    }

    /**
     * Activity调用webview对应onDestroy方法，关闭权限提示对话框
     */
    public void onDestroy() {
        // 权限检查对话框实例
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null ;
        }
    }

    /**
     * 请求相机权限，已授权时直接进入人脸验证
     */
    public void requestCameraPermission(boolean isTrtc, boolean belowApi21) {
        // Stored before the check so the callback and a later return from settings use the same
        // flag. isTrtc is not stored; it is carried by the request code instead.
        this.belowApi21 = belowApi21;

        // 检查权限
        int camera = checkSdkPermission(Manifest.permission.CAMERA);
        // When the permission is not granted, PermissionAction is asked with the matching code and
        // this method returns at once, so the verify path runs only from the callback. Example: a
        // TRTC request with the camera denied sends PERMISSION_QUEST_TRTC_CAMERA_VERIFY, the
        // callback gets false, and the warning dialog appears.
        if (camera != PackageManager.PERMISSION_GRANTED) {
            if(isTrtc) {
                PermissionAction.INSTANCE.run(PERMISSION_QUEST_TRTC_CAMERA_VERIFY, new String[]{Manifest.permission.CAMERA}, b -> {
                    onRequestPermissionsResult(PERMISSION_QUEST_TRTC_CAMERA_VERIFY, b);
                    return null;
                });
            }else{
                PermissionAction.INSTANCE.run(PERMISSION_QUEST_OLD_CAMERA_VERIFY, new String[]{Manifest.permission.CAMERA}, b -> {
                    onRequestPermissionsResult(PERMISSION_QUEST_OLD_CAMERA_VERIFY, b);
                    return null;
                });
            }
            return ;
        } else {
            // When the permission is already granted, the verify path runs synchronously inside
            // this call.
            if (isTrtc) {
                webViewClient.enterTrtcFaceVerify();
            } else {
                webViewClient.enterOldModeFaceVerify(belowApi21);
            }
        }
    }

    /**
     * 处理页面跳转返回的结果：人脸验证结果交给SDK，从设置页返回时重新检查相机权限
     */
    private void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        // Video capture results go to the SDK with their original request code, result code and
        // data.
        if (requestCode == WBH5FaceVerifySDK.VIDEO_REQUEST) {
            WBH5FaceVerifySDK.getInstance().receiveH5FaceVerifyResult(requestCode, resultCode, intent);
    }else if (requestCode == PERMISSION_QUEST_TRTC_CAMERA_VERIFY) {
            // Returning from settings brings no grant result and resultCode is ignored, so the
            // camera permission is checked afresh. If it is still denied, PermissionAction asks
            // again and a new denial shows the dialog again.
            requestCameraPermission(true, this.belowApi21);
    }else if (requestCode == PERMISSION_QUEST_OLD_CAMERA_VERIFY) {
            requestCameraPermission(false, this.belowApi21);
        }
    }

}
