/*
 * Resolves a theme attribute, following references, and returns its data word, which is the color
 * int for color attributes. If the attribute is missing, it logs a warning and returns fallback,
 * which is 0 by default.
 */
package screens.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes
import io.sentry.android.core.SentryLogcatAdapter

public fun resolveColor(
  context: Context,
  @AttrRes attr: Int,
  fallback: Int = 0
): Int = TypedValue().let { typedValue ->
  if (!context.theme.resolveAttribute(attr, typedValue, true)) {
    SentryLogcatAdapter.w(
      "ColorUtils",
      "[RNScreens] Failed to resolve color attribute. Falling back to $fallback."
    )
    fallback
  } else {
    typedValue.data
  }
}
