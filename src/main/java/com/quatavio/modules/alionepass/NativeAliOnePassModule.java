package com.quatavio.modules.alionepass;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.PreLoginResultListener;
import com.mobile.auth.gatewayauth.ResultCode;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.quatavio.AppResourceIds;
import com.quatavio.NativeAliOnePassModuleSpec;

/**
 * 一键登录（运营商号码认证）：环境检查、预取号、授权页配置、获取登录 token。
 */
public class NativeAliOnePassModule extends NativeAliOnePassModuleSpec {

    /**
     * 预取号、取 token 的超时时间（毫秒）
     */
    private static final int TIMEOUT = 5000;

    private final ReactApplicationContext reactContext;
    private PhoneNumberAuthHelper authHelper;
    /**
     * The SDK answers the environment check and the token request through the same listener; each
     * keeps its promise until that answer arrives.
     */
    private Promise envPromise;
    private Promise tokenPromise;

    private final TokenResultListener tokenResultListener = new TokenResultListener() {
        @Override
        public void onTokenSuccess(String ret) {
            TokenRet tokenRet = TokenRet.fromJson(ret);
            String code = tokenRet == null ? null : tokenRet.getCode();
            if (ResultCode.CODE_ERROR_ENV_CHECK_SUCCESS.equals(code)) {
                settleEnv(true);
            } else if (ResultCode.CODE_SUCCESS.equals(code)) {
                // 获取 token 成功后关闭授权页
                authHelper.quitLoginPage();
                Promise promise = tokenPromise;
                tokenPromise = null;
                if (promise != null) {
                    WritableMap map = Arguments.createMap();
                    map.putString("token", tokenRet.getToken());
                    promise.resolve(map);
                }
            }
            // CODE_START_AUTHPAGE_SUCCESS：授权页已唤起，等待用户操作
        }

        @Override
        public void onTokenFailed(String ret) {
            TokenRet tokenRet = TokenRet.fromJson(ret);
            if (envPromise != null) {
                settleEnv(false);
                return;
            }
            Promise promise = tokenPromise;
            tokenPromise = null;
            if (promise != null) {
                promise.reject(tokenRet == null ? "-1" : tokenRet.getCode(), tokenRet == null ? ret : tokenRet.getMsg());
            }
        }
    };

    public NativeAliOnePassModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    private void settleEnv(boolean available) {
        Promise promise = envPromise;
        envPromise = null;
        if (promise != null) {
            promise.resolve(available);
        }
    }

    private PhoneNumberAuthHelper getAuthHelper() {
        if (authHelper == null) {
            authHelper = PhoneNumberAuthHelper.getInstance(reactContext, tokenResultListener);
        }
        return authHelper;
    }

    @Override
    public void init(String info, Promise promise) {
        getAuthHelper().setAuthSDKInfo(info);
        promise.resolve(true);
    }

    /**
     * Resolves true when one-click sign-in can run on this device, false otherwise.
     */
    @Override
    public void checkEnvAvailable(Promise promise) {
        envPromise = promise;
        getAuthHelper().checkEnvAvailable(PhoneNumberAuthHelper.SERVICE_TYPE_LOGIN);
    }

    /**
     * 当前运营商：CMCC、CUCC、CTCC，未知时为空字符串
     */
    @Override
    public void getOperatorType(Promise promise) {
        promise.resolve(getAuthHelper().getCurrentCarrierName());
    }

    /**
     * 预取号：成功时返回运营商名称
     */
    @Override
    public void prefetch(Promise promise) {
        getAuthHelper().accelerateLoginPage(TIMEOUT, new PreLoginResultListener() {
            @Override
            public void onTokenSuccess(String vendor) {
                promise.resolve(vendor);
            }

            @Override
            public void onTokenFailed(String vendor, String ret) {
                TokenRet tokenRet = TokenRet.fromJson(ret);
                promise.reject(tokenRet == null ? "-1" : tokenRet.getCode(), tokenRet == null ? ret : tokenRet.getMsg());
            }
        });
    }

    /**
     * 唤起授权页并获取登录 token：成功时返回 {token}，失败时以 SDK 返回码 reject
     */
    @Override
    public void onePass(Promise promise) {
        tokenPromise = promise;
        getAuthHelper().getLoginToken(reactContext, TIMEOUT);
    }

    @Override
    public void hideLoginLoading(Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            getAuthHelper().hideLoginLoading();
            promise.resolve(true);
        });
    }

    @Override
    public void quitLoginPage(Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            getAuthHelper().quitLoginPage();
            promise.resolve(true);
        });
    }

    /**
     * 弹窗授权页：宽为屏宽的 80%，高为屏高的 60%（dp），JS 可用 width / height（dp）覆盖
     */
    @Override
    public void setDialogUIConfig(ReadableMap dic, Promise promise) {
        int width = AppUtils.px2dp(reactContext, AppUtils.getPhoneWidthPixels(reactContext) * 0.8f);
        int height = AppUtils.px2dp(reactContext, AppUtils.getPhoneHeightPixels(reactContext) * 0.6f);
        if (dic != null && dic.hasKey("width")) {
            width = dic.getInt("width");
        }
        if (dic != null && dic.hasKey("height")) {
            height = dic.getInt("height");
        }
        AuthUIConfig config = pageConfig(reactContext, dic)
            .setDialogWidth(width)
            .setDialogHeight(height)
            .create();
        getAuthHelper().setAuthUIConfig(config);
        promise.resolve(true);
    }

    /**
     * 全屏授权页
     */
    @Override
    public void setUIConfig(ReadableMap dic, Promise promise) {
        getAuthHelper().setAuthUIConfig(pageConfig(reactContext, dic).create());
        promise.resolve(true);
    }

    /**
     * 授权页公共配置：返回按钮、logo 以及 JS 传入的标题、标语、登录按钮文字
     */
    private static AuthUIConfig.Builder pageConfig(Context context, ReadableMap dic) {
        AuthUIConfig.Builder builder = new AuthUIConfig.Builder()
            .setNavReturnImgDrawable(ContextCompat.getDrawable(context, AppResourceIds.drawable.icon_return))
            .setLogoImgDrawable(ContextCompat.getDrawable(context, AppResourceIds.drawable.icon_one_pass));
        if (dic != null && dic.hasKey("navText")) {
            builder.setNavText(dic.getString("navText"));
        }
        if (dic != null && dic.hasKey("sloganText")) {
            builder.setSloganText(dic.getString("sloganText"));
        }
        if (dic != null && dic.hasKey("logBtnText")) {
            builder.setLogBtnText(dic.getString("logBtnText"));
        }
        return builder;
    }
}
