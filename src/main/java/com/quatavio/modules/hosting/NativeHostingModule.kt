/*
 * Lets JavaScript run bundle hosting: the bundle loading overlay, switching to another bundle, a
 * mini loading view, client initialization state and registration of the running bundle.
 * UpgradeContext looks up bundle paths and metadata and loads upgrades. BundleSwapManager holds
 * the bundle views and tracks destroys that are put off during a swap. Several calls cast
 * HostingContext.context to HostingContext to reach methods its declared type does not expose.
 */
package com.quatavio.modules.hosting

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.UiThreadUtil
import com.quatavio.NativeHostingModuleSpec
import com.quatavio.context.HostingContext
import com.quatavio.modules.upgrade.BundleSwapManager
import com.quatavio.modules.upgrade.UpgradeContext

class NativeHostingModule(val reactContext: ReactApplicationContext) :
  NativeHostingModuleSpec(reactContext) {

  /**
   * Fetched once per module instance through getInstance and shared by every method below.
   */
  private val upgradeContext = UpgradeContext.getInstance(reactContext)

  override fun startBundleLoading(promise: Promise?) {
    HostingContext.context.loadingManager().showBundleLoading()
    promise?.resolve("")
  }

  override fun stopBundleLoading(promise: Promise?) {
    // 执行 Bundle 切换期间延迟的销毁。
    HostingContext.context.loadingManager().hideBundleLoading()
    // Deferred destroys run only after the overlay is hidden, so the swap has finished before old
    // bundles are torn down.
    BundleSwapManager.flushDeferredDestroy()
    promise?.resolve("")
  }

  override fun switchBundle(bundleCode: String?, promise: Promise?) {
    // A null code resolves false rather than rejecting, so callers always receive a boolean.
    if (bundleCode == null) { promise?.resolve(false); return }
    // Folder of the last downloaded bundle for this code, or null if none, which skips the
    // same-bundle check.
    val remoteBundleFolder: String? = upgradeContext.fetchLastJSBundlePath(bundleCode)
    // 幂等短路：若当前已展示相同 bundle，短路返回
    if (!upgradeContext.isLegacyMode() && remoteBundleFolder != null &&
      BundleSwapManager.topViewBundlePath() == remoteBundleFolder
    ) {
      promise?.resolve(false); return
    }
    // Resolves true only after switchBundleCode runs in the success callback, and false if loading
    // fails. A false result therefore covers a null code, the same bundle already on top, or a
    // failed load.
    upgradeContext.loadUpgrade(bundleCode, {
      (HostingContext.context as HostingContext).switchBundleCode(bundleCode)
      promise?.resolve(true)
    }, { promise?.resolve(false) })
  }

  override fun showMiniLoading(bundleCode: String?, promise: Promise?) {
    if (bundleCode == null) { promise?.resolve(false); return }
    // Legacy mode never shows the mini view and resolves false.
    if (upgradeContext.isLegacyMode()) { promise?.resolve(false); return }
    UiThreadUtil.runOnUiThread {
      // showMiniLoadingEarly needs an Activity, so this runs on the UI thread and resolves false
      // when no activity is current.
      val activity = reactContext.currentActivity ?: run { promise?.resolve(false); return@runOnUiThread }
      promise?.resolve(BundleSwapManager.showMiniLoadingEarly(activity))
    }
  }

  override fun closeMiniLoading(promise: Promise?) {
    promise?.resolve(BundleSwapManager.closeMiniIfShowing())
  }

  override fun isClientInitialized(promise: Promise?) {
    val initialized = HostingContext.context.isClientInitialized()
    promise?.resolve(initialized)
  }

  override fun settleClientInitialized(suc: Boolean, promise: Promise?) {
    (HostingContext.context as HostingContext).settleClientInitialized(suc)
    promise?.resolve(true)
  }

  override fun registerRunningBundle(bundleCode: String, promise: Promise?) {
    // Category and attribute are looked up before registration so HostingContext stores all three
    // together.
    val bundleCate = upgradeContext.getBundleCate(bundleCode)
    val bundleAttr = upgradeContext.getBundleAttr(bundleCode)
    (HostingContext.context as HostingContext).registerRunningBundleCode(bundleCode, bundleCate, bundleAttr)
    promise?.resolve(true)
  }

  override fun clearBundleStack(promise: Promise?) {
    BundleSwapManager.destroyAllExceptTop("clearBundleStack")
    promise?.resolve(true)
  }
}
