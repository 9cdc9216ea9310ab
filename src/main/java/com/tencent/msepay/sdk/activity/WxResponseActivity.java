/*
 * Abstract receiver for results coming back through the IWXAPI: it builds an API handle from the
 * static PayCallbackRegistry.appId, hands the launching intent to handleIntent with itself as the
 * event handler, logs the resulting request or response, and finishes after each response.
 * PayCallbackRegistry.appId must be set before this activity starts, since onCreate reads it
 * directly.
 */
package com.tencent.msepay.sdk.activity;

import payment.client.Logger;

import callback.PayCallbackRegistry;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public abstract class WxResponseActivity extends BaseActivity implements IWXAPIEventHandler {
    private static final String TAG = "a";

    private IWXAPI wxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        wxapi = WXAPIFactory.createWXAPI(this, PayCallbackRegistry.appId, false);
        wxapi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        wxapi.handleIntent(getIntent(), this);
    }

    @Override
    public void onReq(BaseReq baseReq) {
        Logger.logInfo(TAG,
                WxResponseActivity.class.getSimpleName() + " onReq, ",
                "type = " + baseReq.getType(),
                ", transaction = " + baseReq.transaction);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        String extra = "";
        // Only when getType() returns 19 is the response cast to WXLaunchMiniProgram.Resp and its
        // extMsg read; for any other type extMsg is logged as an empty string.
        if (baseResp.getType() == 19) {
            WXLaunchMiniProgram.Resp resp = (WXLaunchMiniProgram.Resp) baseResp;
            extra = resp.extMsg;
        }

        int type = baseResp.getType();
        String transaction = baseResp.transaction;
        int errCode = baseResp.errCode;
        String errStr = baseResp.errStr;
        Logger.logInfo(TAG,
                WxResponseActivity.class.getSimpleName() + " onResp, ",
                "type = " + type,
                ", transaction = " + transaction,
                ", errCode = " + errCode,
                ", errStr = " + errStr,
                ", extMsg = " + extra);

        // Finishes after logging, so the screen closes once a response is handled.
        finish();
    }
}
