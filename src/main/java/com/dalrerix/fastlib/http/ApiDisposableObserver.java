/*
 * Base RxJava observer for BaseResponse<T> requests that drives loading feedback and sorts each
 * outcome into a success callback or a code-and-message failure. onStart shows either a state page
 * through the IControl view or a popup loading window. onNext closes the popup and routes by
 * response code, and onError maps exception types to CodeRule codes.
 */
package com.dalrerix.fastlib.http;

import com.dalrerix.fastlib.R;
import com.dalrerix.fastlib.base.BaseConfig;
import com.dalrerix.fastlib.base.IControl;
import com.dalrerix.fastlib.utils.ConfigManager;
import com.dalrerix.fastlib.utils.LogS;
import com.dalrerix.fastlib.utils.ResUtils;
import com.dalrerix.fastlib.utils.StringUtils;
import com.dalrerix.fastlib.utils.ToastUtils;
import com.dalrerix.fastlib.window.LoadingWindow;

import io.reactivex.observers.DisposableObserver;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

/**
 * 封装网络请求。在这里统一对返回的code进行判断和过滤
 *
 * @param <T>
 */
public abstract class ApiDisposableObserver<T> extends DisposableObserver<BaseResponse<T>> implements Subscriber<BaseResponse<T>> {
    /**
     * May be null. The popup path then falls back to an application-level window, but the
     * state-page path calls it without a check, so enableLoading needs a control.
     */
    private IControl mControl;
    private static final String TAG = "ApiDisposableObserver";
    private LoadingWindow mLoadingWindow;
    private boolean enableLoading = false;
    /**
     * When false, the popup is neither shown nor dismissed.
     */
    private boolean enableLoadingDialog = true;

    //自己定义的code
    public static final class CodeRule {

        public static final String CODE_200 = "200";
        public static final String CODE_DATA_NULL = "996L";
        public static final String CODE_JSON_ERROR = "995L";
        public static final String CODE_UNKNOW = "998L";
        public static final String CODE_997= "997L";
        public static final String CODE_TOKEN_ERROR = "000009";//token失效请重新登录
        public static final String CODE_NETWORK_ERROR = "999L";
    }

    //自己定义的结果处理回调用
    public abstract void onResult(BaseResponse<T> t, T result);
    public void onStart(ApiDisposableObserver observer){}
    /**
     * The default failure handling shows a toast; in debug mode the code is put in front, e.g.
     * "000009" and "x" give "000009:x".
     */
    public void onResultFailed(String code, String msg) {
        if (ConfigManager.getInstance().isDebug()){
            ToastUtils.toast(code + ":" + msg);
        }else {
            ToastUtils.toast(msg);
        }
    }

    /**
     * @param control
     */
    public ApiDisposableObserver(IControl control) {
        this.mControl = control;
        Type superclass = this.getClass().getGenericSuperclass();

        if (!(superclass instanceof Class)) {
            ParameterizedType type = (ParameterizedType) superclass;
            try {
                Class<T> clazz = (Class<T>) type.getActualTypeArguments()[0];
            }catch (Exception e){
                enableLoading = false;
            }
        }

    }

    /**
     * Set these flags before subscribing, since onStart reads them as soon as the subscription
     * begins.
     */
    public ApiDisposableObserver<T> setEnableLoading(boolean enable) {
        this.enableLoading = enable;
        return this;
    }

    public ApiDisposableObserver<T> setEnableLoadingDialog(boolean enableLoadingDialog) {
        this.enableLoadingDialog = enableLoadingDialog;
        return this;
    }

    @Override
    public void onSubscribe(Subscription s) {
    }

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        if (e instanceof ResponseThrowable) {
            ResponseThrowable exception = (ResponseThrowable) e;
            LogS.d(TAG, exception.message);
        }
        showError();
        //回调错误
        if (e instanceof CommitException) {
            CommitException commitException = (CommitException) e;
            String code = commitException.getCode();
            String desc = commitException.getDesc();
            // The token code additionally runs the login-invalid handler before the usual failure
            // callback.
            if(StringUtils.equals( code,CodeRule.CODE_TOKEN_ERROR)){
                ConfigManager.getInstance().doLoginInvalid(code,desc);
                onResultFailed(code, desc);
            }else {
                onResultFailed(commitException.getCode(), commitException.getDesc());
            }
            return;
        }else {
            try {
                //Json异常
                if (e instanceof JsonParseException) {
                    onResultFailed(CodeRule.CODE_JSON_ERROR, ((JsonParseException) e).getJson());
                    return;
                }
            }catch (Exception  ee){
                ee.printStackTrace();
                onResultFailed(CodeRule.CODE_UNKNOW, ee.getMessage());
                return;
            }
            // A socket timeout is reported as a network error. Other throwables are reported as unknown.
            if (e instanceof SocketTimeoutException) {//请求超时,网络异常 请检查网络连接
                onResultFailed(CodeRule.CODE_NETWORK_ERROR, ResUtils.getString(R.string.network_error));
            } else {
                onResultFailed(CodeRule.CODE_UNKNOW, e.getMessage());
            }
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public final void onStart() {
        super.onStart();
        onStart(this);
        showLoading();
        // With no network the feedback switches to the error state at once, but the request is not
        // cancelled, so onNext or onError still follows.
        if (!NetworkUtil.isNetworkAvailable(BaseConfig.getContext())) {
            LogS.d(TAG, "无网络，读取缓存数据");
            showError();
        }
    }

    @Override
    public void onNext(BaseResponse<T> tBaseResponse) {
        // Dismissed first whatever the outcome; with enableLoading on, this does nothing unless a
        // popup already exists.
        dismissLoadingDialog();
        //在这里对code统一处理
        if (tBaseResponse == null) {
            showEmpty();
            onResultFailed(CodeRule.CODE_DATA_NULL, ResUtils.getString(R.string.no_response));
            return;
        }
        // Example: code "200" shows the success state and hands the response and its possibly null
        // data to onResult; code "000009" runs the login-invalid handler first; any other code is
        // a plain failure with the server description.
        if( StringUtils.equals( tBaseResponse.getCode(),CodeRule.CODE_200)){
            showSuccess();
            onResult(tBaseResponse,tBaseResponse.getData());
            return;
        }else if(StringUtils.equals( tBaseResponse.getCode(),CodeRule.CODE_TOKEN_ERROR)){
            showError();
            ConfigManager.getInstance().doLoginInvalid(tBaseResponse.getCode(),tBaseResponse.getDescription());
            onResultFailed(tBaseResponse.getCode(), tBaseResponse.getDescription());
            return;
        }else{
            showError();
            onResultFailed(tBaseResponse.getCode(), tBaseResponse.getDescription());
        }
    }

    // 状态页：0加载中，1空数据，2错误，3成功
    private void showLoading() {
        if (enableLoading) {
            mControl.exposeView().showState(0);
        } else {
            showLoadingDialog();
        }
    }

    private void showEmpty() {
        if (enableLoading) {
            mControl.exposeView().showState(1);
        } else {
            dismissLoadingDialog();
        }
    }

    private void showSuccess() {
        if (enableLoading) {
            mControl.exposeView().showState(3);
        } else {
            dismissLoadingDialog();
        }
    }

    private void showError() {
        if (enableLoading) {
            mControl.exposeView().showState(2);
        } else {
            dismissLoadingDialog();
        }
    }

    private void showLoadingDialog(){
        if (!enableLoadingDialog){
            return;
        }
        // Reuses an existing window, otherwise asks the control for one, otherwise builds an
        // application-level window. If that construction throws, the field stays null and later
        // dismissals do nothing.
        if(mLoadingWindow!=null){
            mLoadingWindow.showPopupWindow();
        }else if(mControl!=null){
            mLoadingWindow = mControl.exposeView().showLoadingWindow();
        }else {//没有实现IControl接口，则使用应用级别的dialog
            try{
                mLoadingWindow = new LoadingWindow(ConfigManager.getInstance().getContext());
                mLoadingWindow.showPopupWindow();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    private void dismissLoadingDialog(){
        if (!enableLoadingDialog){
            return;
        }

        if(mLoadingWindow!=null){
            mLoadingWindow.dismiss();
        }
    }

    public IControl getControl() {
        return mControl;
    }

}
