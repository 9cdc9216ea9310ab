// Stand-in for React Native's UiThreadUtil.
package com.facebook.react.bridge;

import android.os.Handler;
import android.os.Looper;

public class UiThreadUtil {
  private static Handler sMainHandler;

  private static synchronized Handler handler() {
    if (sMainHandler == null) {
      sMainHandler = new Handler(Looper.getMainLooper());
    }
    return sMainHandler;
  }

  public static boolean isOnUiThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }

  public static void assertOnUiThread() {
    if (!isOnUiThread()) throw new AssertionError("Expected to run on UI thread!");
  }

  public static void assertNotOnUiThread() {
    if (isOnUiThread()) throw new AssertionError("Expected not to run on UI thread!");
  }

  public static void runOnUiThread(Runnable runnable) {
    handler().post(runnable);
  }

  public static void runOnUiThread(Runnable runnable, long delayInMs) {
    handler().postDelayed(runnable, delayInMs);
  }

  public static void removeOnUiThread(Runnable runnable) {
    handler().removeCallbacks(runnable);
  }
}
