/*
 * Helpers for screen size and conversion between dp and px. Screen sizes come from the default
 * display's metrics and stay zero when no WindowManager is returned.
 */
package com.quatavio.modules.alionepass;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class AppUtils {
	public static int getPhoneHeightPixels(Context context) {
		WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics metrics = new DisplayMetrics();
		if (windowManager != null) {
			windowManager.getDefaultDisplay().getMetrics(metrics);
		}
		return metrics.heightPixels;
	}

	public static int getPhoneWidthPixels(Context context) {
		WindowManager windowManager = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE));
		DisplayMetrics metrics = new DisplayMetrics();
		if (windowManager != null) {
			windowManager.getDefaultDisplay().getMetrics(metrics);
		}
		return metrics.widthPixels;
	}

	public static int dp2px(Context context, float dpValue) {
		try {
			float density = context.getResources().getDisplayMetrics().density;
			// Adding 0.5 before truncating rounds to nearest: 10dp at density 2.75 gives 27.5 +
			// 0.5 = 28.
			return (int) ((dpValue * density) + 0.5f);
		} catch (Exception e) {
			// If the resources can't be read, density is treated as 1 and the value is truncated.
			return (int) dpValue;
		}
	}

	public static int px2dp(Context context, float pxValue) {
		try {
			float density = context.getResources().getDisplayMetrics().density;
			// Rounds the same way: 100px at density 3 gives 33.33 + 0.5, truncated to 33.
			return (int) ((pxValue / density) + 0.5f);
		} catch (Exception e) {
			return (int) pxValue;
		}
	}
}
