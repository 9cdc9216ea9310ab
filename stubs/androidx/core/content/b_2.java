// Stand-in for AndroidX's ContextCompat under the name the code calls it by (androidx.core.content.b_2): hands on to the real class.
package androidx.core.content;

import android.content.Context;

public final class b_2 {
  private b_2() {}

  public static int checkSelfPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission);
  }
}
