/*
 * Gets one high-accuracy AMap location fix with address lookup and hands it to the caller's
 * callback on the main thread, once location permission is granted. The permission check and
 * request go through the first tracked activity and a listener keyed by a request code. Every call
 * sets the shared client's option and listener again and then starts locating. If permission is
 * denied, a toast is shown and the callback is not invoked.
 */
package com.altelin.maplib

import android.Manifest
import android.util.Log

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.quatavio.base.Ktx
import com.quatavio.base.ext.ToastUtils
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.base.utils.PermissionManger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import pub.devrel.easypermissions.EasyPermissions

object LocationUtlis {
    var TAG = LocationUtlis::class.java.simpleName

    /**
     * Built once, on first access; the privacy show and agree flags are set before the client is
     * constructed.
     */
    val mLocationClient: AMapLocationClient by lazy {
        AMapLocationClient.updatePrivacyShow(Ktx.app, true, true)
        AMapLocationClient.updatePrivacyAgree(Ktx.app, true)
        AMapLocationClient(Ktx.app)
    }

    /**
     * Ties the registered listener to the matching permission request, so both calls must use the
     * same value.
     */
    var permissionCode = 101


    fun getLocationPosition(block: ((AMapLocation?) -> Unit)) {
        getPermission {
            Log.i(TAG, "getLocationPosition: $it")
            if (it) {
                val mLocationOption = AMapLocationClientOption()
                mLocationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
                mLocationOption.isOnceLocation = true
                mLocationOption.isNeedAddress = true
                // Both timeouts are in milliseconds, so the network and the first GPS fix each get
                // 8 seconds.
                mLocationOption.httpTimeOut = 8000
                mLocationOption.gpsFirstTimeout = 8000
                mLocationOption.isLocationCacheEnable = true
                mLocationClient.setLocationOption(mLocationOption)
                mLocationClient.setLocationListener { location ->
                    Log.i(TAG, "getLocationPosition: ${location.errorCode}/${location.latitude}")
                    GlobalScope.launch(Dispatchers.Main) {
                        withContext(Dispatchers.Main) {
                            // An error code of 0 means success; any other code reaches the caller
                            // as null instead of a location.
                            if (location.errorCode == 0) {
                                block(location)
                            } else {
                                block(null)
                            }
                        }
                    }
                }
                mLocationClient.startLocation()
            } else {
                ToastUtils.showToast("暂无定位权限")
            }
        }
    }

    private fun getPermission(block: ((Boolean) -> Unit)) {
        val activity = KtxActivityManger.getFirstActivity()
        val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Needs a tracked activity; if there is none, the !! throws a NullPointerException.
        if (EasyPermissions.hasPermissions(activity!!, *perms)) {
            block(true)
        } else {
            // The listener is registered before the request so that the result reaches it.
            PermissionManger.addPermissionListener(permissionCode, object : PermissionManger.PermissionListener {
                override fun onPermissionsGranted(requestCode: Int, perms: List<String>?) {
                    block(true)
                }

                override fun onPermissionsDenied(requestCode: Int, perms: List<String>?) {
                    block(false)
                }
            })
            PermissionManger.requestPermission(permissionCode, perms, "定位")
        }
    }
}
