/*
 * Connects a React Native module to an Android update service. updateLatest records the incoming
 * version state, starts the update service with an intent built from the JS params, and binds to
 * it so later calls can reach the running service. The bound service reference and its connection
 * are shared state: the connection callbacks set them and invalidate clears them. cancelUpdate
 * only reaches the service after binding has delivered it. Version state is kept in a
 * "versionState" preferences file keyed by the installed version name.
 */
package com.quatavio.modules.versionupdate

import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.quatavio.NativeVersionUpdateModuleSpec
import com.quatavio.base.Ktx
import com.quatavio.utils.EnvUtil
import io.sentry.android.core.SentryLogcatAdapter

class NativeVersionUpdateModule internal constructor(reactContext: ReactApplicationContext) :
        NativeVersionUpdateModuleSpec(reactContext) {

    var reactContext: ReactApplicationContext = reactContext
    private val TAG = NativeVersionUpdateModule::class.java.simpleName

    // 使用 EnvUtil 来获取 PackageInfo，取不到时回退到 PackageManager
    private val packageInfo: PackageInfo =
        EnvUtil.packageInfo(reactContext)
                ?: reactContext.packageManager.getPackageInfo(reactContext.packageName, 0)

    /**
     * Set only in onServiceConnected, so it stays null until binding completes, and calls made
     * before then do nothing through the safe calls.
     */
    private var updateService: UpdateService? = null
    private var serviceConnection: ServiceConnection? = null

    override fun getName(): String {
        return "NativeVersionUpdateModule"
    }

    override fun cancelUpdate() {
        // Posted to the main looper so the dialog is dismissed on the UI thread; the service
        // reference is read when the runnable runs, not when cancelUpdate is called.
        Handler(Looper.getMainLooper()).post {
            updateService?.dissmissDialog()
            updateService?.stopSelf()
        }
    }

    override fun getVersionState(promise: Promise?) {
        val currentVersionName = packageInfo.versionName
        // A version that was never recorded has no key here and reports 0.
        val status =
                reactContext.getSharedPreferences("versionState", 0)
                        .getInt(currentVersionName, 0)
        promise?.resolve(status)
    }

    override fun invalidate() {
        super.invalidate()
        // unbindService throws if the connection is no longer registered, so failures are logged
        // and the reference is still cleared.
        serviceConnection?.let {
            try {
                Ktx.app.unbindService(it)
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to unbind service: ${e.message}")
            }
            serviceConnection = null
        }
        updateService = null
    }

    override fun updateLatest(params: ReadableMap?) {
        val apkUrl = params?.getString("apkUrl")
        val updateContent = params?.getString("updateContent")
        val forceUpdate = params?.getBoolean("forceUpdate")
        val manual = params?.getBoolean("manual")

        // 从 NativeMap 获取版本信息
        val newVersionName = params?.getString("versionName")
        val newVersionState = params?.getInt("versionState")
        val versionMarkets = params?.getArray("versionMarkets")

        // 先更新本地版本状态
        val stateMap = WritableNativeMap().apply {
            putString("versionName", newVersionName)
            // A missing versionState becomes 0, matching the default in updateVersionState.
            putInt("versionState", newVersionState ?: 0)
        }
        // This happens before the service starts, but it is persisted only when versionName equals
        // the installed version name.
        updateVersionState(stateMap)

        // 转换 versionMarkets 为 List<String>
        val marketCodeList = arrayListOf<String>()
        versionMarkets?.let { array ->
            for (i in 0 until array.size()) {
                // Entries without a marketCode string are skipped, so [{marketCode:"a"},{}] gives
                // ["a"].
                array.getMap(i)?.getString("marketCode")?.let { marketCodeList.add(it) }
            }
        }

        val intent = UpdateService.getUpdateIntent(
            Ktx.app,
            apkUrl,
            updateContent,
            marketCodeList,
            forceUpdate,
            manual
        )

        // A service that was started keeps running after unbinding until it stops itself, which
        // cancelUpdate requests.
        Ktx.app.startService(intent)

        val conn = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // The cast assumes the service's onBind returns an UpdateBinder.
                val binder = service as UpdateBinder
                updateService = binder.service
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                updateService = null
            }
        }
        // The previous connection is released before it is replaced, so repeated updateLatest
        // calls do not pile up bindings.
        serviceConnection?.let {
            try {
                Ktx.app.unbindService(it)
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Failed to unbind service: ${e.message}")
            }
        }
        serviceConnection = conn

        // Binding with the same intent attaches to the service just started.
        Ktx.app.bindService(intent, conn, Context.BIND_AUTO_CREATE)
    }

    override fun updateVersionState(params: ReadableMap?) {
        val versionName = params?.getString("versionName")
        // When the key is absent, the state falls back to 0 instead of being read.
        val versionState = if (params?.hasKey("versionState") == true) {
            params.getInt("versionState")
        } else {
            0
        }

        val currentVersionName = packageInfo.versionName
        // With installed "2.3.0" and a versionName of "2.4.0", nothing is written.
        if (currentVersionName == versionName) {
            val versionStateSharedPreferences =
                    reactContext.getSharedPreferences("versionState", 0)
            versionStateSharedPreferences
                    .edit()
                    .putInt(versionName, versionState)
                    .apply()
        }
    }
}
