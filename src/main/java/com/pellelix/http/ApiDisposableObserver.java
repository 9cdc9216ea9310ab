/*
 * Base observer for API calls that return a BaseResponse. onStart runs a subclass hook and checks
 * the network. onNext sends a response with code "200" to onResult and any other code to
 * onResultFailed. onError maps each kind of throwable to a failure code and message. Subclasses
 * must implement onResult. They may override onResultFailed, which by default shows a toast, and
 * the onStart(observer) hook. onResultFailed is the single path through which every failure
 * reaches the user.
 */
package com.pellelix.http;

import com.pellelix.MainApplication;
import com.pellelix.R;
import com.pellelix.utils.LogS;
import com.pellelix.utils.ResUtils;
import com.pellelix.utils.StringUtils;
import com.pellelix.utils.ToastUtils;

import io.reactivex.observers.DisposableObserver;

import java.net.SocketTimeoutException;

import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public abstract class ApiDisposableObserver<T> extends DisposableObserver<BaseResponse<T>> implements Subscriber<BaseResponse<T>> {

    private static final String TAG = "ApiDisposableObserver";

    /**
     * Called only when the response code equals CODE_200. It gets the whole response and its data,
     * so a subclass can read the description as well as the payload.
     */
    public abstract void onResult(BaseResponse<T> response, T data);

    /**
     * Codes compared against the response code and used as the code argument of onResultFailed for
     * local failures.
     */
    public final static class CodeRule {

        /**
         * code:200 请求成功
         */
        public final static String CODE_200 = "200";
        /**
         * code:000009 登录超时
         */
        public final static String CODE_TOKEN_ERROR = "000009";

        public final static String CODE_997 = "";

        /**
         * 未知错误
         */
        public final static String CODE_UNKNOW = "";

        /**
         * 网络错误，请检查网络后再试
         */
        public final static String CODE_NETWORK_ERROR = "";

        /**
         * 数据为空
         */
        public final static String CODE_DATA_NULL = "";

        /**
         * 数据结构不匹配
         */
        public final static String CODE_JSON_ERROR = "";

    }

    /**
     * 回调失败的结果
     *
     * @param code
     * @param message
     */
    public void onResultFailed(String code, String message) {
        // In debug mode a failure with code "000009" and message "expired" shows "000009:expired".
        // Otherwise only "expired" is shown.
        if (MainApplication.getApplication().isDebug()) {
            //开发模式，将code码展示出来
            ToastUtils.toast(code + ":" +  message);
        } else {
            ToastUtils.toast( message);

        }
    }

    /**
     * 允许子类处理
     *
     * @param observer
     */
    public void onStart(ApiDisposableObserver observer) {

    }

    /*********************************
     *            callback
     *********************************/

    @Override
    public void onError(Throwable e) {
        e.printStackTrace();
        // Only logged. A ResponseThrowable that is not also one of the types below ends in the
        // unknown-code branch.
        if (e instanceof ResponseThrowable) {
            LogS.d(TAG, ((ResponseThrowable) e).message);
        }
        // Checked first, so a server error carried as CommitException reports its own code and
        // description. Both branches make the same call and return.
        if (e instanceof CommitException) {
            CommitException ce = (CommitException) e;
            String code = ce.getCode();
            String desc = ce.getDesc();
            if (StringUtils.equals(code, CodeRule.CODE_TOKEN_ERROR)) {
                onResultFailed(code, desc);
                return;
            } else {
                onResultFailed(ce.getCode(), ce.getDesc());
                return;
            }
        }
        // The try also catches anything thrown while reporting the JSON failure, and reports that
        // instead under the unknown code with its message.
        try {
            if (e instanceof JsonParseException) {
                onResultFailed(CodeRule.CODE_JSON_ERROR, ((JsonParseException) e).getJson());
                return;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            onResultFailed(CodeRule.CODE_UNKNOW, exception.getMessage());
            return;
        }
        // A socket timeout is reported as a network error. Other throwables are reported as unknown.
        if (e instanceof SocketTimeoutException) {
            //写入/读取超时
            onResultFailed(CodeRule.CODE_NETWORK_ERROR, ResUtils.getString(R.string.network_error));
        } else {
            onResultFailed(CodeRule.CODE_UNKNOW, e.getMessage());
        }
    }

    /**
     * Final, so subclasses hook in through onStart(observer). super.onStart() runs first, then the
     * hook, then the network check.
     */
    @Override
    public final void onStart() {
        super.onStart();
        onStart(this);
        // With no network, the failure is reported right away. The observer is not disposed here.
        if (!NetworkUtil.isNetworkAvailable(MainApplication.getApplication())) {
            LogS.d(TAG, "无网络，读取缓存数据");
            onResultFailed(CodeRule.CODE_NETWORK_ERROR, ResUtils.getString(R.string.no_network));
        }
    }

    @Override
    public void onSubscribe(Subscription s) {
    }

    @Override
    public void onNext(BaseResponse<T> baseResponse) {
        // A null response counts as a failure with CODE_DATA_NULL instead of reaching onResult
        // with null data.
        if (baseResponse == null) {
            onResultFailed(CodeRule.CODE_DATA_NULL, ResUtils.getString(R.string.no_response));
            return;
        }

        // Code "200" goes to onResult. The token-error code and every other code go to
        // onResultFailed with the server's code and description.
        if (StringUtils.equals(baseResponse.getCode(), CodeRule.CODE_200)) {
            onResult(baseResponse, baseResponse.getData());
        } else if (StringUtils.equals(baseResponse.getCode(), CodeRule.CODE_TOKEN_ERROR)) {
            onResultFailed(baseResponse.getCode(), baseResponse.getDescription());
        } else {
            onResultFailed(baseResponse.getCode(), baseResponse.getDescription());
        }
    }


    @Override
    public void onComplete() {
    }
}
