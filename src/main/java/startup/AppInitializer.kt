package startup

import android.app.Activity
import android.content.pm.ActivityInfo
import com.quatavio.base.lifecycle.OrientationLockState

/**
 * 启动时初始化各模块。
 *
 * MainActivity calls init on every onCreate, before the React host loads; a repeated call gives
 * the same result.
 */
object AppInitializer {

    fun init(activity: Activity) {
        applyOrientation(activity)
    }

    /**
     * 屏幕方向：JS 已锁定横屏时保持横屏；最小宽度达到 [OrientationLockState.EXPANDED_MIN_WIDTH_DP]
     * 的屏幕可自由旋转，其余锁定竖屏。
     * This is the rule NativeDataModule.lockToPortrait restores, so a re-created activity keeps
     * what JS last chose.
     */
    private fun applyOrientation(activity: Activity) {
        activity.requestedOrientation = when {
            OrientationLockState.jsLandscapeLock -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            activity.resources.configuration.smallestScreenWidthDp >= OrientationLockState.EXPANDED_MIN_WIDTH_DP ->
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }
}
