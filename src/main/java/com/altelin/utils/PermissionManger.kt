/*
 * Routes runtime-permission results from PermissionActivity back to listeners keyed by request
 * code. A caller registers a listener under a code, then calls requestPermission to start the
 * activity with that code and the permission list as extras. The outcome comes back through
 * onPermissionsGranted or onPermissionsDenied to the listener stored under the same code.
 */
package com.altelin.utils

import android.content.Intent
import com.altelin.Ktx
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.ui.PermissionActivity
import java.lang.ref.SoftReference
import java.util.HashMap

object PermissionManger {
    /**
     * Listeners are held through SoftReference, so the collector may clear one and its result is
     * then dropped. Adding a second listener with the same code replaces the first.
     */
    var map = HashMap<Int, SoftReference<PermissionListener>>()

    fun addPermissionListener(requestCode: Int, permissionListener: PermissionListener) {
        val softReference = SoftReference(permissionListener)
        synchronized(map) {
            map[requestCode] = softReference
        }
    }

    fun removePermissionListener(requestCode: Int) {
        synchronized(map) {
            if (map.containsKey(requestCode))
                map.remove(requestCode)
        }
    }

    fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // This reads without the lock. An absent code or a cleared reference makes the call a
        // no-op.
        map[requestCode]?.get()?.onPermissionsGranted(requestCode, perms)
    }

    fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        map[requestCode]?.get()?.onPermissionsDenied(requestCode, perms)
    }

    interface PermissionListener {
        fun onPermissionsGranted(requestCode: Int, perms: List<String>)
        fun onPermissionsDenied(requestCode: Int, perms: List<String>)
    }

    fun requestPermission(requestCode: Int, perms: Array<String>, perNames:String="") {
        val intent = Intent(KtxActivityManger.currentActivity, PermissionActivity::class.java)
        // NEW_TASK is needed because the intent is started from the application context, not an
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("requestCode", requestCode)
        intent.putExtra("perms", perms)
        intent.putExtra("perNames", perNames)
        Ktx.app.startActivity(intent)
    }
}
