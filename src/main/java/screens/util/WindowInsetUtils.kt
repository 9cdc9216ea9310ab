/*
 * Reads a decor view's root window insets. getBottomInset returns the bottom edge covering both
 * the system bars and the display cutout, or 0 when the view has no insets yet. isImeVisible
 * returns null in that case rather than false.
 */
package screens.util

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

public fun getBottomInset(decorView: View): Int = ViewCompat.getRootWindowInsets(decorView)?.let {
  bottomInsetOf(it)
} ?: 0

// Bottom edge of the insets of the combined inset types.
private inline fun bottomInsetOf(compat: WindowInsetsCompat): Int =
    compat.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()).bottom

public fun isImeVisible(decorView: View): Boolean? =
  ViewCompat.getRootWindowInsets(decorView)?.isVisible(WindowInsetsCompat.Type.ime())
