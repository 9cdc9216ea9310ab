/*
 * Exports the status bar height in pixels to JavaScript as the constant HEIGHT. It reads the
 * platform dimen resource status_bar_height. If the resource is missing or the lookup throws, it
 * falls back to 24 scaled by screen density.
 */
package com.quatavio.modules.statusbar

import com.facebook.react.bridge.ReactApplicationContext
import com.quatavio.NativeStatusBarManagerModuleSpec

class NativeStatusBarManagerModule(val reactContext: ReactApplicationContext):NativeStatusBarManagerModuleSpec(reactContext) {
    
    override fun getTypedExportedConstants(): Map<String, Any> {

        val heightPx = try {
            // 方法1：尝试从系统资源直接获取（最准确）
            val resourceId = reactContext.resources.getIdentifier(
                "status_bar_height",          // 资源名称
                "dimen",                      // 资源类型
                "android"                     // 包名（系统资源）
            )
            // getIdentifier returns 0 when no such resource exists. For the fallback, a density of
            // 2.75 gives 24 × 2.75 = 66.0, which toInt truncates to 66 px.
            if (resourceId != 0) {
                reactContext.resources.getDimensionPixelSize(resourceId)
            } else {
                // 方法2：估算值（兜底方案）
                (24 * reactContext.resources.displayMetrics.density).toInt()
            }
        } catch (e: Exception) {
            // 方法3：完全降级方案
            (24 * reactContext.resources.displayMetrics.density).toInt()
        }

        return hashMapOf("HEIGHT" to heightPx)
    }

}
