/*
 * Returns the insets for a WindowInsetsCompat type mask, taken from the view's current root window
 * insets unless other insets are passed. With ignoringVisibility set, hidden bars still report
 * their size. With no insets at all, every edge is 0.
 */
package screens.util

import android.view.View
import android.view.WindowInsets
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat

public fun View.getInsets(
  type: Int,
  insets: WindowInsets? = rootWindowInsets,
  ignoringVisibility: Boolean = false
): Insets {
  // If there are no insets, return zeros.
  if (insets == null) return Insets.NONE

  val compat = when (ignoringVisibility) {
    true -> WindowInsetsCompat.toWindowInsetsCompat(insets).getInsetsIgnoringVisibility(type)
    else -> WindowInsetsCompat.toWindowInsetsCompat(insets).getInsets(type)
  }

  return compat!!
}
