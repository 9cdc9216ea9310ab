/*
 * Activity that passes the Intent it was started with to NativeWeChatModule.handleIntent and then
 * calls finish() inside onCreate, so it shows no screen of its own.
 */
package com.quatavio.modules.pay.paylib.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.quatavio.modules.wechat.NativeWeChatModule;

/**
 * 微信返回Activity，将返回的 Intent 交给 NativeWeChatModule 处理后关闭
 */
public class WXPayEntryActivity  extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NativeWeChatModule.handleIntent(getIntent());
        finish();
    }
}
