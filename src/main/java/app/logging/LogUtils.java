/*
 * Writes info-level log lines under one fixed tag, joining both arguments.
 */
package app.logging;

import android.util.Log;

public abstract class LogUtils {

    private static String TAG = "tag";

    public static void log(String param, String text) {
        Log.i(TAG, param + " -- " + text);
    }
}
