/*
 * Event names that native modules use when they emit events to React Native.
 */
package com.altelin.reactlib.constant

object RnEvent {
    /**
     * 通知小程序 网络状态切换
     */
    const val APP_NET_CONNECT_STATE_CHANGE = "APP_NET_CONNECT_STATE_CHANGE"
    const val ON_SCAN_FINISH_BLOCK = "onScanFinishBlock"
    /**
     * 支付结果
     */
    const val PAY_RESULT = "PAY_RESULT"
}
