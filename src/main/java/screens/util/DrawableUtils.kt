/*
 * Loads the drawable that a theme attribute references through DrawableResolver, or logs a warning
 * and returns null.
 */
package screens.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import io.sentry.android.core.SentryLogcatAdapter
import resources.DrawableResolver

public fun resolveDrawable(context: Context, @AttrRes attr: Int): Drawable? = TypedValue().let { value ->
    if (context.theme.resolveAttribute(attr, value, true) && value.resourceId != 0) {
      DrawableResolver.getDrawable(context, value.resourceId)
    } else {
      SentryLogcatAdapter.w(
        "DrawableUtils",
        "[RNScreens] Failed to resolve drawable attribute.",
      )
      null
    }
  }
