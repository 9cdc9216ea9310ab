package com.quatavio.constant

/**
 * Each code must stay unique and above 100, as the header requires.
 */
object RequestCode {

  /// ******* 页面跳转Intent Reqeust Code( > 100 ) *********//
  // 扫码
  const val QR_CODE_CODE = 105

  // MSE SDK 回调接收
  const val MSE_PAY_CODE = 106
}
