/*
 * Reads build and runtime environment values. Package metadata comes from PackageManager, flags
 * and endpoints from string resources on Ktx.app, bundle codes from HostingContext, and developer
 * support from the React Native host. It can also restart the app by relaunching its launcher
 * activity in a fresh task and exiting the process 500 ms later.
 */
package com.quatavio.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.facebook.react.ReactApplication
import com.quatavio.R
import com.quatavio.base.Ktx
import com.quatavio.context.HostingContext

import io.sentry.android.core.SentryLogcatAdapter

class EnvUtil {
    companion object {
        val TAG = EnvUtil::class.simpleName

        /**
         * 获取是安卓打包版本
         */
        @Suppress("UNUSED")
        fun appVersion(reactContext: Context): String {
            val info = packageInfo(reactContext)
            return info?.versionName ?: ""
        }

        /**
         * 获取安卓打包版本号
         */
        @Suppress("UNUSED")
        fun appVersionCode(reactContext: Context): Long {
            val info = packageInfo(reactContext) ?: return 0L
            // From API 28 longVersionCode also carries the major version bits; older releases only
            // offer the int versionCode.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                info.versionCode.toLong()
            }
        }

        /**
         * 获取包名
         */
        @Suppress("UNUSED")
        fun packageName(reactContext: Context): String {
            return reactContext.applicationInfo.packageName
        }

        fun packageInfo(reactContext: Context): PackageInfo? {
            val pm: PackageManager = reactContext.packageManager
            return try {
                pm.getPackageInfo(reactContext.packageName, 0)
            } catch (e: Exception) {
                // The failure is logged through Sentry's logcat adapter and becomes null, so
                // appVersion falls back to "" and appVersionCode to 0L.
                SentryLogcatAdapter.e(TAG, "Catch Exception getPackageInfo: ", e)
                null
            }
        }

        /**
         * 获取是否是静态模式
         * @return Boolean
         */
        fun hostingMode(): Boolean {
            val hostingModeTxt = Ktx.app.getString(R.string.HOSTING_MODE)
            // toBoolean is true only for "true" in any letter case, so other text such as "yes" or
            // "1" means false.
            return hostingModeTxt.toBoolean()
        }


        /**
         * 获取是否是debug模式
         * @return Boolean
         */
        fun debugMode(): Boolean {
            return false
        }


        /**
         * 获取是否是rn debug 模式
         * @return Boolean
         */
        fun nativeDevMode(): Boolean {
            // The cast throws ClassCastException if Ktx.app does not implement ReactApplication.
            return (Ktx.app as ReactApplication).reactNativeHost.useDeveloperSupport
        }


        /**
         * 获取宿主 app（非 RN 测试代码）的 application id
         * @return String
         */
        fun hostApplicationId(): String {
            return Ktx.app.applicationInfo.packageName
        }


        /**
         * 获取打包的环境
         * @return String header
         */
        fun flavorEnv(): String {
            val flavor = Ktx.app.getString(R.string.FLAVOR_ENV)
            // A blank FLAVOR_ENV value, including one made only of spaces, falls back to "online".
            return if (flavor.isNotBlank()) flavor else "online"
        }


        /**
         * 获取静态资源的签名
         * @return String header
         */
        fun nativeFingerPrint(): String {
            return Ktx.app.getString(R.string.NATIVE_SIGNATURE)
        }


        /**
         * 获取接口host
         * @return String
         */
        fun envApiUrl(): String {
            return Ktx.app.getString(R.string.ENV_API_URL)
        }


        /**
         * 获取当前设备的Code
         */
        fun terminalCode(): String {
            return Ktx.app.getString(R.string.TERMINAL_CODE)
        }


        /**
         * 获取当前使用的包的Code
         * @return String
         */
        fun currentBundleCode(): String {
            return HostingContext.context.currentBundleCode()
        }

        /**
         * 获取静态资源项目配置的资源版本号
         * @return String
         */
        fun assetsBundleCode(): String {
            return Ktx.app.getString(R.string.ASSETS_BUNDLE_CODE)
        }

        /**
         * 获取上一个包使用的Code
         * @return String
         */
        fun preBundleCode(): String? {
            return HostingContext.context.preBundleCode()
        }

        /**
         * 重启 Android App
         */
        fun restartApplication(context: Context) {
            // 获取当前应用的包名
            val packageName = context.applicationInfo.packageName

            // Null means the package has no launcher activity; the restart then logs a warning and
            // stops.
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            if (intent == null) {
                SentryLogcatAdapter.w(TAG, "restartApplication: launch intent is null, cannot restart")
                return
            }

            val componentName = intent.component
            if (componentName == null) {
                SentryLogcatAdapter.w(TAG, "restartApplication: componentName is null, cannot restart")
                return
            }

            // 创建一个新的 Intent，指向应用的主 Activity
            val newIntent = Intent.makeRestartActivityTask(componentName)
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // From an activity, every activity below it in the task with the same affinity is
            // finished before the relaunch.
            if (context is Activity) {
                context.finishAffinity()
            }

            // 启动应用的主 Activity
            context.startActivity(newIntent)

            // 延迟 0.5 秒后退出当前应用
            Handler(Looper.getMainLooper()).postDelayed({
                // This runs on the main looper 500 ms after startActivity has returned. exit(0)
                // ends the whole process, not just the current activity.
                Runtime.getRuntime().exit(0)  // 退出当前应用
            }, 500)  // 延迟 0.5 秒
        }
    }
}
