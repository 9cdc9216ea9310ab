// Stand-in for AndroidX's ActivityCompat under the name the code calls it by (androidx.core.app.b_2): o() is requestPermissions.
package androidx.core.app;

import android.app.Activity;

public final class b_2 {
  private b_2() {}

  public static void o(Activity activity, String[] permissions, int requestCode) {
    ActivityCompat.requestPermissions(activity, permissions, requestCode);
  }
}
