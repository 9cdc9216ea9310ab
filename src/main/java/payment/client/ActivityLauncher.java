/*
 * Starts activities for callers and reports the outcome as a JsResult2 instead of throwing.
 * startActivity and startMainActivity both end in startActivityWithCallback, which prepares the
 * intent, optionally runs a callback, launches, and logs whether the launch succeeded.
 * startMainActivity first resolves the app's own launcher intent through the package manager.
 */
package payment.client;

import model.JsResult2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class ActivityLauncher {
    private static final String TAG = "e";

    public static JsResult2 startActivity(Context context, Intent intent) {
        return startActivityWithCallback(context, intent, (Runnable) null);
    }

    /**
     * The result starts as success; any exception from the callback or the launch turns it into
     * fail with the exception message, so callers must check the code rather than catch.
     */
    public static JsResult2 startActivityWithCallback(Context context, Intent intent, Runnable runnable) {
        JsResult2 jsResult2 = new JsResult2(JsResult2.ResultCode.success, "success", null);
        try {
            if (!(context instanceof Activity)) {
                // FLAG_ACTIVITY_NEW_TASK, needed when starting from a non-activity context
                intent.addFlags(268435456);
            }
            // The callback runs just before launching, on the caller's thread; if it throws, the
            // activity is not started and the result is fail.
            if (runnable != null) {
                runnable.run();
            }
            context.startActivity(intent);
        } catch (Exception e) {
            jsResult2.setCode(JsResult2.ResultCode.fail);
            jsResult2.setMessage(e.getMessage());
            Logger.logException(TAG, e, "startActivity");
        } finally {
            // Logging sits in finally so both outcomes are logged with the intent's component,
            // which prints as null for an intent with no explicit component.
            if (jsResult2.getCode() == JsResult2.ResultCode.success) {
                Logger.logDebug(TAG, "startActivity " + intent.getComponent() + " success");
            } else {
                Logger.logDebug(TAG, "startActivity " + intent.getComponent() + " failed!");
            }
        }
        return jsResult2;
    }

    public static JsResult2 startMainActivity(Context context) {
        JsResult2 jsResult2 = new JsResult2(JsResult2.ResultCode.success, "success", null);
        try {
            // The result from startActivity is returned as is. An exception escaping it also marks
            // this call as failed.
            return startActivity(context, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        } catch (Exception e) {
            jsResult2.setCode(JsResult2.ResultCode.fail);
            jsResult2.setMessage(e.getMessage());
            Logger.logException(TAG, e, "startMainActivity");
            return jsResult2;
        }
    }
}
