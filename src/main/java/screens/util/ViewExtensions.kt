/*
 * Exposes the nullable Int returned by a_2.k for an i_2 instance as getNativeId.
 */
package screens.util

import com.facebook.react.uimanager.a_2
import com.facebook.react.views.view.i_2

public fun i_2.getNativeId(): Int? = a_2.k(this)
