/*
 * Exposes native device, build and environment information and a few app-control actions to React
 * Native through the generated module spec. Most methods resolve a nullable promise straight from
 * KtxActivityManger, EnvUtil or DeviceUtils, and the action methods resolve with an empty string
 * once their side effect has been started. Notification state is read through the inner
 * NotificationUtil, which picks a reflection path by API level and can fall back to the public
 * NotificationManager check. rnloaded forwards the loaded signal to whichever activity is focused
 * or current, if that activity implements RNLoadedCallback.
 */
package com.quatavio.modules.bridge

import com.facebook.react.module.annotations.ReactModule

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.IllegalViewOperationException
import com.quatavio.NativeBridgeManagerModuleSpec
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.utils.DeviceUtils
import com.quatavio.utils.EnvUtil

import io.sentry.android.core.SentryLogcatAdapter

@ReactModule(name = "NativeBridgeManagerModule")
class NativeBridgeManagerModule(reactContext: ReactApplicationContext) :
  NativeBridgeManagerModuleSpec(reactContext) {
    val TAG: String = NativeBridgeManagerModule::class.java.simpleName

    /**
     * Context given at construction and used by the device and environment helpers; isNotification
     * uses the base class's reactApplicationContext instead.
     */
    var reactContext: ReactApplicationContext = reactContext

    @ReactMethod
    override fun exitApp(promise: Promise?) {
        // Asks KtxActivityManger to finish its activities, then resolves with an empty string as a
        // completion signal.
        KtxActivityManger.finishAllActivity()
        promise?.resolve("")
    }

    @ReactMethod
    fun getAppVersion(promise: Promise?) {
        try {
            // Only IllegalViewOperationException is caught here, so any other exception from
            // EnvUtil propagates to the bridge.
            promise?.resolve(EnvUtil.appVersion(reactContext))
        } catch (e: IllegalViewOperationException) {
            e.printStackTrace()
        }
    }

    override fun getDeviceId(promise: Promise?) {
        promise?.resolve(DeviceUtils.getDeviceId(reactContext))
    }

    override fun getFlavorEnv(promise: Promise?) {
        promise?.resolve(EnvUtil.flavorEnv())
    }

    override fun getIp(promise: Promise?) {
        promise?.resolve(DeviceUtils.getIpAddress())
    }


    override fun getMac(promise: Promise?) {
        promise?.resolve(DeviceUtils.getMacAddress(reactContext))
    }
    //获取系统信息，
    override fun getSystemInfo(): WritableMap? {
        // Built synchronously and returned directly rather than through a promise. Every value is
        // a string, so the SDK level and the version code are converted; for example, SDK_INT 33
        // becomes "33".
        val map = WritableNativeMap()
        map.putString("os", "android")
        map.putString("model", Build.MODEL); // 手机型号
        map.putString("brand", Build.BRAND); // 设备品牌
        map.putString("deviceName", Build.DEVICE); // 设备名称
        map.putString("sysVersionNum", Build.VERSION.RELEASE); // 操作系统版本号
        map.putString("sysSdkVersionNum", Build.VERSION.SDK_INT.toString() + ""); // 系统SDK版本号
        map.putString("appVersion", EnvUtil.appVersion(reactContext))
        map.putString("appVersionCode", EnvUtil.appVersionCode(reactContext).toString())
        return map
    }


    override fun getTypedExportedConstants(): MutableMap<String, Any> {
        // React Native reads these as the module's exported constants, and each entry holds the
        // value EnvUtil returns when this method runs.
        return hashMapOf(
                "ENV_API_URL" to EnvUtil.envApiUrl(),
                "FLAVOR_ENV" to EnvUtil.flavorEnv(),
                "HOSTING_MODE" to EnvUtil.hostingMode(),
                "TERMINAL_CODE" to EnvUtil.terminalCode(),
                "ASSETS_BUNDLE_CODE" to EnvUtil.assetsBundleCode(),
                "NATIVE_SIGNATURE" to EnvUtil.nativeFingerPrint(),
                "NATIVE_DEV_MODE" to EnvUtil.nativeDevMode(),
                "DEBUG_MODE" to EnvUtil.debugMode(),
        )
    }

    //判断APP通知是否打开
    @ReactMethod
    fun isNotification(promise: Promise?) {
        // A new helper is made on each call. The result is a map, not a boolean: its isOpen key
        // holds "1" when notifications are enabled and "0" otherwise.
        val mNotificationManager: NotificationUtil = NotificationUtil()
        val map = WritableNativeMap()
        if (mNotificationManager.isNotifyEnabled(reactApplicationContext)) {
            map.putString("isOpen", "1")
        } else {
            map.putString("isOpen", "0")
        }
        promise?.resolve(map)
    }

    @ReactMethod
    fun openNotification(promise: Promise?) {
        // An activity is needed because the settings screen is started from it, so without one the
        // promise is rejected with NO_ACTIVITY.
        var mContext = currentActivity

        if (mContext == null) {
            promise?.reject("NO_ACTIVITY", "No current activity available")
            return
        }

        val mIntent = Intent()

        // From Android 8.0 this opens the app's details settings page, addressed by a package URI.
        // Older versions get the notification settings action, with the package name and uid
        // passed as extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            mIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS")
            mIntent.setData(android.net.Uri.fromParts("package", mContext.packageName, null))
        } else {
            mIntent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
            mIntent.putExtra("app_package", mContext.packageName)
            mIntent.putExtra("app_uid", mContext.applicationInfo.uid)
        }

        try {
            mContext.startActivity(mIntent)
        } catch (e: ActivityNotFoundException) {
            SentryLogcatAdapter.e(TAG, "No activity found to handle intent: ${e.message}")
        }

        // Resolves even when no activity could handle the intent; that case is only logged.
        promise?.resolve("")
    }

    override fun openSettings(promise: Promise?) {
        promise?.resolve("")
    }

    override fun restartAPP(promise: Promise?) {
        EnvUtil.restartApplication(reactContext)
        promise?.resolve("")
    }

    override fun rnloaded(promise: Promise?) {
        // Prefers the focused activity and falls back to the current one. The callback fires only
        // if that activity implements RNLoadedCallback, and the promise resolves either way.
        val activity = KtxActivityManger.getFocusedActivity() ?: KtxActivityManger.getCurrentActivity()
        if (activity != null && activity is RNLoadedCallback) {
            activity.rnLoaded()
        }
        promise?.resolve("")
    }

    inner class NotificationUtil {
        private val CHECK_OP_NO_THROW = "checkOpNoThrow"
        private val OP_POST_NOTIFICATION: String = "OP_POST_NOTIFICATION"
        private fun isEnabledV19(context: Context): Boolean {
            val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val appInfo = context.applicationInfo
            val pkg = context.applicationContext.packageName
            val uid = appInfo.uid
            val appOpsClazz: Class<*>?
            try {
                // Looks up checkOpNoThrow(int, int, String) and the OP_POST_NOTIFICATION constant
                // by reflection. The constant is a static field, so the argument passed to get is
                // not used.
                appOpsClazz = Class.forName(AppOpsManager::class.java.name)
                val checkOpNoThrowMethod = appOpsClazz.getMethod(
                    CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE,
                    String::class.java
                )
                val opPostNotificationValue = appOpsClazz.getDeclaredField(OP_POST_NOTIFICATION)
                val value = opPostNotificationValue.get(Int::class.java) as Int
                // checkOpNoThrow returns the app-ops mode for this uid and package. Only
                // MODE_ALLOWED counts as enabled, so any other mode, such as ignored or default,
                // gives false.
                return checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) as Int == AppOpsManager.MODE_ALLOWED
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached only when reflection throws. Before Android 8.0 the answer on failure is
            // disabled.
            return false
        }

        private fun isEnableV26(context: Context): Boolean {
            val appInfo = context.applicationInfo
            val pkg = context.applicationContext.packageName
            val uid = appInfo.uid
            try {
                val notificationService =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // getService is a non-public method on NotificationManager, so its accessibility
                // is forced before it is invoked to get the system notification service object.
                val getService = notificationService.javaClass.getDeclaredMethod("getService")
                getService.isAccessible = true
                val iNotificationManager = getService.invoke(notificationService)
                val areNotificationsEnabledForPackageT = iNotificationManager.javaClass.getDeclaredMethod(
                    "areNotificationsEnabledForPackage", String::class.java, Integer.TYPE
                )
                areNotificationsEnabledForPackageT.isAccessible = true
                return areNotificationsEnabledForPackageT.invoke(iNotificationManager, pkg, uid) as Boolean
            } catch (e: Exception) {
                // Any failure in the reflective lookup falls back to the public notification
                // manager check.
                SentryLogcatAdapter.e(TAG, "Notification status lookup failed: ${e.message}")
                val notificationManager =
                    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                return notificationManager.areNotificationsEnabled()
            }
        }

        /**
         * Chooses by API level: 26 and above use the hidden per-package query, and older versions
         * use the app-ops check.
         */
        fun isNotifyEnabled(context: Context): Boolean {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isEnableV26(context)
            } else {
                isEnabledV19(context)
            }
        }


    }


}
