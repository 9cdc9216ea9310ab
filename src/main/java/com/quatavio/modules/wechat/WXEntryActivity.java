/*
 * Finishes itself after passing its launch intent to NativeWeChatModule.handleIntent, and chooses
 * when to do so by whether KtxActivityManger reports a live instance of the main activity class.
 * If there is one, the intent goes out at once in onCreate. If not, a main-looper Handler does the
 * same after a delay, and the activity stays open until then. onReq also finishes after it
 * dispatches on the request type, while onResp and onNewIntent add nothing of their own.
 */
package com.quatavio.modules.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.quatavio.base.lifecycle.KtxActivityManger;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static String TAG = "MicroMsg.WXEntryActivity";

    /**
     * Get Activity instance from Lifecycle Library
     * @return Activity
     */
    private Activity getMainActivity() {
        final Class<Activity> clazz = getMainActivityClass();
        if (clazz == null) {
            return null;
        }

        return KtxActivityManger.INSTANCE.getActivity(clazz);
    }

    @SuppressWarnings("unchecked")
    private Class<Activity> getMainActivityClass() {
        try {
            // Exceptions from the lookup become null here, so a failing lookup also sends onCreate
            // down the delayed path.
            return (Class<Activity>)KtxActivityManger.INSTANCE.getMainActivityClass();
        } catch (Exception ex) {
            return null;
        }
    }

    private void goToGetMsg() { }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "WXEntryActivity, onCreate");

        if (getMainActivity() == null) {
            Log.i(TAG, "weixinopen: ");

            // The delay is 9000 ms below API 29 and 5000 ms from API 29 up.
            int delay = 9000;
            if (android.os.Build.VERSION.SDK_INT >= 29) {
                delay = 5 * 1000;
            }

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Exceptions from handleIntent are printed and swallowed so that finish()
                    // still runs.
                    try {
                        NativeWeChatModule.handleIntent(getIntent());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finish();
                }
            }, delay);
            // Returning here keeps the intent from also being handled immediately below.
            return;
        }
        // 通知模块，有参数传进来 Intent
        NativeWeChatModule.handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {
        switch (req.getType()){
            case 3:
                goToGetMsg();
                break;
            case 4:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
    }

}
