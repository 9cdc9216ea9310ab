/*
 * Backs the JavaScript BridgeManager module with device and app queries and with
 * notification-settings actions. getSystemInfo and getAppVersion read Build constants and this
 * package's PackageInfo, then return the data through a JS callback. getBuildFlavor returns a
 * string resource synchronously. Notification state comes from the inner NotificationUtil, which
 * picks a check by SDK level. openNotification builds an intent for the matching settings screen
 * and starts it from the current activity.
 */
package com.altelin.reactlib.bridge

import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.provider.Settings

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.uimanager.IllegalViewOperationException
import com.altelin.Ktx
import com.altelin.lifecycle.KtxActivityManger
import com.altelin.reactlib.R

/**
 * @description: <b>描述:对应rn中的 BridgeManager</b><br/>
 */

class RNBridgeModule(reactContext: ReactApplicationContext) : BaseModule(reactContext) {


    /**
     * React Native registers the module under this string, so it must match the name the
     * JavaScript side uses.
     */
    override fun getName(): String {
        return "BridgeManager"
    }


    @ReactMethod
    fun exitApp() {
        KtxActivityManger.finishAllActivity()
    }

    /**
     * 获取系统信息
     */
    @ReactMethod
    fun getSystemInfo(successCallback: Callback) {
        // Every value is stored as a string, including numbers: SDK level 29 reaches JS as "29".
        // deviceName repeats MODEL.
        val result = WritableNativeMap()
        result.putString("os", "android")
        result.putString("model", android.os.Build.MODEL)
        result.putString("brand", android.os.Build.BRAND)
        result.putString("deviceName", android.os.Build.MODEL)
        result.putString("sysVersionNum", android.os.Build.VERSION.RELEASE)
        result.putString("sysSdkVersionNum", android.os.Build.VERSION.SDK_INT.toString())
        // Each of these two fields calls getPackageInfo, so PackageManager is queried twice.
        result.putString("appVersion", getPackageInfo()!!.versionName)
        result.putString("appVersionCode", getPackageInfo()!!.versionCode.toString())
        successCallback.invoke(result)
    }

    /**
     * 获取构建渠道号
     *
     * @return String
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    fun getBuildFlavor(): String {
        // Because the method is blocking and synchronous, JS receives this string as the call's
        // direct return value rather than through a callback.
        return Ktx.app.getString(R.string.FLAVOR)
    }

    @ReactMethod
    fun getPackageInfo(): PackageInfo? {
        // Flags 0 asks for basic package data only. Any lookup failure is caught, and the method
        // returns null instead of throwing.
        val packageManager = reactApplicationContext.packageManager
        try {
            return packageManager.getPackageInfo(reactApplicationContext.packageName, 0)
        } catch (e: Exception) {
            e.printStackTrace()
        } catch (ignored: Throwable) {
        }

        return null
    }

    /**
     * 获取应用版本名称
     */
    @ReactMethod
    fun getAppVersion(successCallback: Callback) {
        try {
            val pinfo = getPackageInfo()
            // The callback gets "" when package info is unavailable. JS therefore gets an empty
            // string, not an error.
            if (pinfo != null) {
                successCallback.invoke(pinfo.versionName)
            } else {
                successCallback.invoke("")
            }
        } catch (e: IllegalViewOperationException) {
            e.printStackTrace()
        }
    }

    @ReactMethod
    fun isNotification(successCallback: Callback) {
        val result = WritableNativeMap()
        val notificationUtil = NotificationUtil()
        // Reports the state as the string "1" or "0", not as a boolean.
        if(notificationUtil.isNotifyEnabled(getReactApplicationContext())){
            result.putString("isOpen","1")
        }else{
            result.putString("isOpen","0")
        }
        successCallback.invoke(result)
    }

    @ReactMethod
    fun openNotification() {
        val localIntent = Intent()
        //直接跳转到应用通知设置的代码：
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0及以上
            // NEW_TASK is added only in this branch. It lets the activity start outside the
            // caller's task.
            localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            localIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            // The app-details screen is identified by a package: URI, which is built from the
            // current activity's package name.
            localIntent.data = Uri.fromParts("package", currentActivity!!.packageName, null)
        } else { //8.0以下
            // Before API 26, the notification settings screen gets the package and uid as the
            // extras app_package and app_uid.
            localIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            localIntent.putExtra("app_package", currentActivity!!.packageName)
            localIntent.putExtra("app_uid", currentActivity!!.applicationInfo.uid)
        }
        currentActivity!!.startActivity(localIntent)
    }




    //消息通知权限设置
    inner class NotificationUtil {
        /**
         * Both strings are looked up by reflection on AppOpsManager, so they must match the
         * platform's names exactly.
         */
        private val CHECK_OP_NO_THROW = "checkOpNoThrow"
        private val OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION"

        fun isNotifyEnabled(context: Context): Boolean {

            // Level 26 is Build.VERSION_CODES.O, the same threshold that openNotification uses.
            return if (Build.VERSION.SDK_INT >= 26) {
                isEnableV26(context)
            } else {
                isEnabledV19(context)
            }

        }

        /**
         * Calls checkOpNoThrow(op, uid, package) by reflection for this app's uid and package. It
         * returns true only when the result equals MODE_ALLOWED. Any reflection or invocation
         * exception is printed and yields false.
         */
        private fun isEnabledV19(context: Context): Boolean {
      val appOps = context.getSystemService("appops") as AppOpsManager
       val appInfo = context.applicationInfo
       val pkg = context.applicationContext.packageName
       val uid = appInfo.uid

      try {
          val appOpsClass = Class.forName(AppOpsManager::class.java.name)
          val checkOpNoThrowMethod = appOpsClass.getMethod(
            CHECK_OP_NO_THROW, *arrayOf<Class<*>>(Integer.TYPE, Integer.TYPE, String::class.java))
          val opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION).get(Integer.TYPE) as Int

          val  result=checkOpNoThrowMethod.invoke(appOps,opPostNotificationValue,uid,pkg) as Int
          return  if(result==AppOpsManager.MODE_ALLOWED){
              true
          }else{
              false
          }
        }catch (e:Exception){
            e.printStackTrace()
        }
           return false
        }

        private  fun isEnableV26(context: Context):Boolean{
            val applicationInfo = context.applicationInfo
            val packageName = context.applicationContext.packageName
            val uid = applicationInfo.uid

            try {
                // This calls the hidden getService by reflection. Any failure falls back
                // to the public areNotificationsEnabled check.
                val appOpsManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // getDeclaredMethod searches only the runtime class of the NotificationManager.
                // setting isAccessible allows a call to a method that is not public.
                val method = appOpsManager.javaClass.getDeclaredMethod("getService")
                method.isAccessible = true
                val iNotificationManager = method.invoke(appOpsManager)


                // The method is found on the runtime class of the returned service object, with a
                // (String, int) signature.
                val method2 = iNotificationManager!!.javaClass.getDeclaredMethod("areNotificationsEnabledForPackage", String::class.java, Integer.TYPE)
                method2.isAccessible = true
                return method2.invoke(iNotificationManager, packageName, uid) as Boolean
            }catch (e:Exception){
                return  (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).areNotificationsEnabled()
            }
        }

    }


}
