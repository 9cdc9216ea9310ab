/*
 * Permission sets requested together; QR_CODE needs only the camera permission.
 */
package com.quatavio.constant

import android.Manifest

object PermissionGroup {

  /**
   * 扫码权限
   * */
  val QR_CODE = arrayOf(
    Manifest.permission.CAMERA
  )
}
