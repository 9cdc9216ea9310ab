/*
 * Logs every lifecycle callback it overrides (create, start, resume, pause, stop, destroy, finish
 * and new intent) under the runtime subclass's simple name, then hands each call to the platform
 * Activity unchanged. Subclasses that override these methods still get the log line as long as
 * they call super.
 */
package com.tencent.msepay.sdk.activity;

import payment.client.Logger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class BaseActivity extends Activity {

    private static final String TAG = "b";

    @Override
    public void finish() {
        Logger.logDebug(TAG, getClass().getSimpleName() + " finish");
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(TAG, getClass().getSimpleName() + " onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        Logger.logDebug(TAG, getClass().getSimpleName() + " onDestroy");
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Logger.logDebug(TAG, getClass().getSimpleName() + " onNewIntent");
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls in a subclass see the newest
        // intent rather than the one the activity was first created with.
        setIntent(intent);
    }

    @Override
    protected void onPause() {
        Logger.logDebug(TAG, getClass().getSimpleName() + " onPause");
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.logDebug(TAG, getClass().getSimpleName() + " onResume");
        super.onResume();
    }

    @Override
    public void onStart() {
        Logger.logDebug(TAG, getClass().getSimpleName() + " onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Logger.logDebug(TAG, getClass().getSimpleName() + " onStop");
        super.onStop();
    }
}
