// Stand-in for androidx.viewbinding.ViewBindings, which the view-binding classes name Z.ViewBindings: hands on to the real one.
package Z;

import android.view.View;

public final class ViewBindings {
  private ViewBindings() {}

  public static <T extends View> T findChildViewById(View rootView, int id) {
    return androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
  }
}
