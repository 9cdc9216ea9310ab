package com.quatavio.base.lifecycle

/**
 * 共用的屏幕方向锁定状态。
 */
internal object OrientationLockState {

    /** 由 JS 设置的横屏锁定标识 */
    @Volatile var jsLandscapeLock: Boolean = false

    /** 扩展宽度断点的最小宽度（dp） */
    const val EXPANDED_MIN_WIDTH_DP: Int = 600
}
