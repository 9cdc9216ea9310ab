/*
 * Finds an activity, makes sure location permission is held, and then hands the request to a new
 * LocationHelper. When neither fine nor coarse permission is granted, the block waits in
 * pendingCallback until onPermissionResult runs. The activity that receives the permission result
 * has to call onPermissionResult, which either resumes the request or answers the block with null.
 */
package com.quatavio.utils

import android.content.pm.PackageManager
import android.location.Location

import androidx.core.content.ContextCompat

import com.quatavio.base.lifecycle.KtxActivityManger

object LocationUtil {
   private const val permissionCode = 101
   private var pendingCallback: ((Location?) -> Unit)? = null
   var TAG = this.javaClass.simpleName

   fun getLocationPosition(block: (Location?) -> Unit) {
      val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
      activity?: return block.invoke(null)

      val fineGranted = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      val coarseGranted = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

      if (!fineGranted && !coarseGranted) {
         // Only one pending block is kept. A second call before the result arrives answers the
         // first with null before replacing it.
         pendingCallback?.invoke(null)
         pendingCallback = block
         androidx.core.app.ActivityCompat.requestPermissions(activity,
            arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION),
            permissionCode
         )
      } else {
         doGetLocation(block)
      }
   }

   /**
    * The activity is looked up again because the earlier one may be gone after a permission
    * dialog. Each call builds its own helper with a 30-second timeout.
    */
   private fun doGetLocation(block: (Location?) -> Unit) {
      val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
      activity?: return block.invoke(null)
      val helper = LocationHelper(activity)
      helper.getLocation(30 * 1000L) { loc ->
         block.invoke(loc)
      }
   }

   /**
    * A grant in any result entry, fine or coarse, is enough to proceed.
    */
   fun onPermissionResult(requestCode: Int, grantResults: IntArray) {
      // Results with other request codes are ignored, and the pending block stays in place.
      if (requestCode == permissionCode) {
         val block = pendingCallback
         // The field is cleared before the block runs, so a block that asks for location again can
         // store a new pending block.
         pendingCallback = null
         // For example, [DENIED, GRANTED] goes ahead with the lookup. An empty array, as when the
         // request is interrupted, answers the block with null.
         if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            block?.let { doGetLocation(it) }
         } else {
            block?.invoke(null)
         }
      }
   }
}
