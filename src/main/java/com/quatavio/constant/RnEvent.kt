/*
 * Event names exchanged with React Native; JS listeners match on these exact strings.
 */
package com.quatavio.constant

object RnEvent {

  /**
   * app触发,rn触发的事件
   * */
  const val ON_CAMERA_RETRY = "onCameraRetry"
  const val ON_SCAN_FINISH_BLOCK = "onScanFinishBlock"
  const val PAY_RESULT = "PAY_RESULT"  //支付返回事件
  const val APP_NET_CONNECT_STATE_CHANGE = "APP_NET_CONNECT_STATE_CHANGE"
}
