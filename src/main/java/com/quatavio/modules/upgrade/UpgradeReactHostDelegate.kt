/*
 * Supplies ReactHostImpl with its packages, the Hermes runtime, the default TurboModule delegate
 * and a JS bundle loader that is computed on every access. The bundle path goes through
 * fetchAndCleanJSBundlePath, so reading the loader can promote a pending upgrade. With no bundle
 * on disk, the packaged asset bundle is loaded instead.
 */
package com.quatavio.modules.upgrade

import reacthost.HostDelegate

import android.content.Context

import androidx.core.content.edit

import com.facebook.react.ReactPackage
import com.facebook.react.ReactPackageTurboModuleManagerDelegate
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.hermes.HermesInstance
import com.quatavio.context.HostingContext

import io.sentry.android.core.SentryLogcatAdapter

class UpgradeReactHostDelegate(
    override val reactPackages: List<ReactPackage>,
    private val upgradeContext: UpgradeContext,
    private val appContext: Context?
) : HostDelegate {
    override val bindingsInstaller: BindingsInstaller? = null
    override val jsMainModulePath: String = "index"
    override val jsRuntimeFactory: JSRuntimeFactory = HermesInstance()
    override val turboModuleManagerDelegateBuilder: ReactPackageTurboModuleManagerDelegate.Builder =
        DefaultTurboModuleManagerDelegate.Builder()

    override val jsBundleLoader: JSBundleLoader
        get() {
            val bundleCode = upgradeContext.getLoadBundleCode()
          val jsPath = upgradeContext.fetchAndCleanJSBundlePath(bundleCode)
            SentryLogcatAdapter.w(TAG, "createReactHost jsBundleLoader getter, jsPath: $jsPath")
            if (jsPath != null) {
                HostingContext.context.markBundlePathLoaded(bundleCode, true)
                val prefs = upgradeContext.getPrefs(bundleCode)
                // Loading a version with rollback armed sets attempts to 1, so a later process
                // that never reached markEndUpgrade rolls it back. The promotedInProcess entry
                // stops this process from doing so.
                if (prefs.getInt(KEY_WILL_ROLLBACK_VERSION, 0) > 0) {
                    // 回滚目标版本先置 1
                    prefs.edit { putInt(KEY_ROLLBACK_ATTEMPTS, 1) }
                    upgradeContext.promotedInProcess.add(bundleCode)
                }
                return JSBundleLoader.createFileLoader(jsPath)
            } else {
                return JSBundleLoader.createAssetLoader(appContext!!, "assets://index.android.bundle", true)
            }
        }

    override fun handleInstanceException(error: Exception) {
        throw error
    }

}
