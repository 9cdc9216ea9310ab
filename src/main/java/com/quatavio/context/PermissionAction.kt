/*
 * Asks for runtime permissions from the focused activity, or from the current one when none has
 * focus. The answer reaches the callback as a Boolean. If the permissions are already held,
 * action(true) runs at once. Otherwise a listener keyed by reqCode is registered before the
 * request, so the grant or denial is routed back to action, and a denial also shows a toast. With
 * no activity at all, action(false) runs without asking.
 */
package com.quatavio.context

import android.app.Activity
import com.quatavio.base.ext.ToastUtils
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.base.utils.PermissionManger
import pub.devrel.easypermissions.EasyPermissions

internal object PermissionAction {

  // 请求权限
  fun run(reqCode: Int, perms: Array<out String?>, action: (Boolean) -> Unit) {
    var curAct: Activity? = KtxActivityManger.focusedActivity
    if (curAct == null) {
      curAct = KtxActivityManger.currentActivity
      if (curAct == null) {
        action(false)
        return
      }
    }
    val activity = curAct
    val hasPermissions =
      EasyPermissions.hasPermissions(activity, *perms)
    if (hasPermissions) {
      action(true)
    } else {
      // The listener is registered before requesting so that a result for reqCode has a receiver.
      PermissionManger.addPermissionListener(
        reqCode,
        object : PermissionManger.PermissionListener {
          override fun onPermissionsGranted(requestCode: Int, perms: List<String>?) {
            action(true)
          }

          override fun onPermissionsDenied(requestCode: Int, perms: List<String>?) {
            ToastUtils.showToast("获取权限失败")
            action(false)
          }
        }
      )
      // Null entries are removed before the request, because the request needs a non-null String
      // array.
      PermissionManger.requestPermission(reqCode, perms.filterNotNull().toTypedArray())
    }
  }

}
