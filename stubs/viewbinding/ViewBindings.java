// Stands in for androidx.viewbinding.ViewBindings under the name the generated bindings use
// (viewbinding.ViewBindings): hands on to the real class.
package viewbinding;

import android.view.View;

public final class ViewBindings {
  private ViewBindings() {
  }

  public static <T extends View> T findChildViewById(View rootView, int id) {
    return androidx.viewbinding.ViewBindings.findChildViewById(rootView, id);
  }
}
