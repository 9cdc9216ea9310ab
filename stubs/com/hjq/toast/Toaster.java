// Stand-in for the Toaster library (com.hjq:toast, not served): shows its text as an Android Toast.
package com.hjq.toast;

import android.app.Application;
import android.widget.Toast;

public final class Toaster {
  private static Application sApplication;
  private static Toast sToast;
  private static int sGravity = -1;

  private Toaster() {}

  public static void init(Application application) {
    sApplication = application;
  }

  public static void setGravity(int gravity) {
    sGravity = gravity;
  }

  public static void cancel() {
    if (sToast != null) {
      sToast.cancel();
      sToast = null;
    }
  }

  public static void show(CharSequence text) {
    show(text, Toast.LENGTH_SHORT);
  }

  public static void showLong(CharSequence text) {
    show(text, Toast.LENGTH_LONG);
  }

  private static void show(CharSequence text, int duration) {
    if (sApplication == null) {
      return;
    }
    // The toast is built on the calling thread, unlike Toaster, which can be called from any
    // thread.
    sToast = Toast.makeText(sApplication, text, duration);
    if (sGravity != -1) {
      sToast.setGravity(sGravity, 0, 0);
    }
    sToast.show();
  }
}
