/*
 * Routes runtime-permission results to listeners keyed by request code. `requestPermission`
 * reports a denial at once when there is no activity and a grant at once when every permission is
 * already held. Otherwise it starts `PermissionActivity` with the request details. The two result
 * methods forward to the listener stored under the code. Results for a code with no listener are
 * silently dropped, and listeners stay until they are removed explicitly.
 */
package com.quatavio.base.utils

import android.content.Intent

import com.quatavio.base.Ktx
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.base.ui.PermissionActivity

import java.util.concurrent.ConcurrentHashMap

import pub.devrel.easypermissions.EasyPermissions

object PermissionManger {
    private val map = ConcurrentHashMap<Int, PermissionListener>()

    fun addPermissionListener(requestCode: Int, permissionListener: PermissionListener) {
        // Only one listener is kept per code; adding another under the same code replaces it.
        map[requestCode] = permissionListener
    }

    fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        map[requestCode]?.onPermissionsDenied(requestCode, perms)
    }

    fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        map[requestCode]?.onPermissionsGranted(requestCode, perms)
    }

    fun removePermissionListener(requestCode: Int) {
        map.remove(requestCode)
    }

    /**
     * 动态权限申请
     * @param perms 需要申请的权限列表
     * @param perNames 权限对应名称
     * @param useFunNames 权限对应的功能名称
     */
    fun requestPermission(requestCode: Int, perms: Array<String>, perNames: String = "", useFunNames: String = "") {
        // The focused activity is preferred, with the current activity used as a fallback.
        var activity = KtxActivityManger.focusedActivity
        if (activity == null) activity = KtxActivityManger.currentActivity
        if (activity == null) {
            map[requestCode]?.onPermissionsDenied(requestCode, perms.toMutableList())
        } else if (!EasyPermissions.hasPermissions(activity, *perms)) {
            val intent = Intent(activity, PermissionActivity::class.java)
            // The activity is started from the application context, which Android requires to
            // carry `FLAG_ACTIVITY_NEW_TASK`.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("requestCode", requestCode)
            intent.putExtra("perms", perms)
            intent.putExtra("perNames", perNames)
            intent.putExtra("useFunNames", useFunNames)
            Ktx.app.startActivity(intent)
        } else { // 已经申请通过了，就直接回调通过
            map[requestCode]?.onPermissionsGranted(requestCode, perms.toList())
        }
    }

    interface PermissionListener {
        fun onPermissionsDenied(requestCode: Int, perms: List<String>?)
        fun onPermissionsGranted(requestCode: Int, perms: List<String>?)
    }
}
