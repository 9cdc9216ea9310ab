/*
 * Static debug switch for logging: log() prints at info level only after setDebug(true), and
 * prints nothing before that.
 */
package com.quatavio.modules.pay.paylib;

import android.util.Log;

public class PayConfig {
    private static final String TAG = "PayConfig";
    private static boolean sDebug;// 是否打印

    public static void log(String content) {
        if (!sDebug) {
            return;
        }
        Log.i(TAG, content);
    }

    public static void setDebug(boolean sDebug) {
        PayConfig.sDebug = sDebug;
    }
}
