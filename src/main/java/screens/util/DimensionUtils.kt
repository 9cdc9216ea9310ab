/*
 * Resolves a theme dimension attribute and converts it to whole pixels with the display metrics. A
 * missing attribute makes require throw IllegalArgumentException rather than returning a default.
 */
package screens.util

import android.content.Context
import android.util.TypedValue
import androidx.annotation.AttrRes

public fun resolveDimensionPixelSize(context: Context, @AttrRes attr: Int): Int =
  TypedValue().let { typedValue ->
    require(context.theme.resolveAttribute(attr, typedValue, true)) {
      "[RNScreens] Unable to resolve Material theme dimension."
    }
    TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
  }
