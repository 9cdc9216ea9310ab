/*
 * Carries one call's outcome and turns it into a React Native map. The constructor is private, so
 * callers use the companion factories. Each factory sets result, and fromData and fromDataString
 * set it to true.
 */
package com.quatavio.modules.wechat

import com.facebook.react.bridge.WritableNativeMap

data class WxResult private constructor(
    var error: String?,
    var data: Int?,
    var dataString: String?,
    var result: Boolean? = false
) {
    fun toReadableMap(): WritableNativeMap {
        val writableMap = WritableNativeMap()
        writableMap.putString("error", error)
        // Null data or result becomes 0 or false because putInt and putBoolean need primitives,
        // while error and dataString may be stored as null.
        writableMap.putInt("data", data ?: 0)
        writableMap.putString("dataString", dataString)
        writableMap.putBoolean("result", result ?: false)
        return writableMap
    }

    companion object {
        fun fromData(data: Int?): WxResult {
            return WxResult(null, data, null, true)
        }

        fun fromDataString(dataString: String?): WxResult {
            return WxResult(null, 0, dataString, true)
        }

        fun fromResult(result: Boolean, error: String?): WxResult {
            return WxResult(error, 0, null, result)
        }
    }
}
