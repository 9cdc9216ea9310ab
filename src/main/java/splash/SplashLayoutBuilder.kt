/*
 * Builds the splash entirely in code, without a layout file, from the app's manifest icon and
 * label, and adds it directly to the activity's window. Sizes are given in dp and multiplied by
 * the screen density to get pixels.
 */
package splash

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 启动闪屏：白底，应用图标与名称居中。
 */
class SplashLayoutBuilder(private val activity: Activity) {

    /**
     * 构建闪屏并盖在窗口的 decor view 上，返回闪屏 View；移除由调用方负责。
     * Being a child of the decor view, it stays on top when the content view is replaced.
     */
    fun a(): View {
        val packageManager = activity.packageManager
        val appInfo = activity.applicationInfo
        val density = activity.resources.displayMetrics.density

        // For example, on a 2.75-density screen 96 × 2.75 gives 264 pixels, and toInt drops any
        // fraction.
        val iconSize = (96 * density).toInt()
        val icon = ImageView(activity).apply {
            // The icon and label come from applicationInfo, so the splash shows whatever the
            // manifest declares.
            setImageDrawable(appInfo.loadIcon(packageManager))
            layoutParams = LinearLayout.LayoutParams(iconSize, iconSize)
        }
        val name = TextView(activity).apply {
            text = appInfo.loadLabel(packageManager)
            // A float textSize is read as sp, so the label follows the user's font scale.
            textSize = 18f
            setTextColor(Color.BLACK)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { topMargin = (16 * density).toInt() }
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // CENTER_HORIZONTAL lines the label up under the icon. Vertical centring comes from
            // the CENTER gravity the FrameLayout gives this column.
            gravity = Gravity.CENTER_HORIZONTAL
            addView(icon)
            addView(name)
        }

        val splash = FrameLayout(activity).apply {
            setBackgroundColor(Color.WHITE)
            // Taps land on the splash, not on the page loading underneath.
            isClickable = true
            addView(
                content,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER
                )
            )
        }
        (activity.window.decorView as ViewGroup).addView(
            splash,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        )
        return splash
    }
}
