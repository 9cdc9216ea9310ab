/*
 * Holds the host's bundle state in a single ConstraintContext, reached through the companion. cbc
 * starts from the persisted running code when hostingMode is on and native dev mode is off, and
 * otherwise from the assets code. lnmbc starts the same way from the persisted last code, falling
 * back to cbc. switchBundleCode saves cbc into pbc before replacing it. registerRunningBundleCode
 * updates cbc and the running code in memory and on disk, unless the top view holds another
 * bundle. Volatile fields and a concurrent key set let other threads see these writes.
 */
package com.quatavio.context

import com.quatavio.AppResourceIds
import com.quatavio.base.Ktx
import com.quatavio.modules.upgrade.BundleSwapManager
import com.quatavio.utils.EnvUtil
import io.sentry.android.core.SentryLogcatAdapter
import java.util.concurrent.ConcurrentHashMap

/**
 * 宿主状态
 *
 */
internal class HostingContext : ConstraintContext {

  companion object {
    val context: ConstraintContext = HostingContext()
  }

  private constructor()

  @Volatile
  private var runningBundleCode: String? = null

  /**
   * String.toBoolean is true only for "true", ignoring case, so any other resource text turns
   * hosting mode off.
   */
  private val hostingMode: Boolean = Ktx.app.getString(AppResourceIds.string.HOSTING_MODE).toBoolean()

  private val hostingConfig = HostingConfiguration()

  private val bundlePathLoadedMarker = ConcurrentHashMap.newKeySet<String>()

  private val loadingManager = HostingLoadingManager()

  /**
   * This initializer reads hostingConfig, so hostingConfig must be declared before it. lnmbc falls
   * back to cbc, so cbc must be declared before lnmbc.
   */
  @Volatile
  private var cbc: String = (if (hostingMode && !EnvUtil.nativeDevMode()) {
    hostingConfig.runningBundleCode
  } else {
    null
  }) ?: EnvUtil.assetsBundleCode()

  override fun currentBundleCode(): String {
    return cbc
  }

  override fun isBundlePathLoaded(bundleCode: String): Boolean {
    return bundlePathLoadedMarker.contains(bundleCode)
  }

  override fun isClientInitialized(): Boolean {
    return clientInitialized
  }

  override fun isHostingMode(): Boolean {
    // In debug mode this always reports false, whatever the resource value says.
    if (EnvUtil.debugMode()) {
      return false
    }
    return hostingMode
  }

  @Volatile
  private var lnmbc: String? = (if (hostingMode && !EnvUtil.nativeDevMode()) {
    hostingConfig.lastNotMiniBundleCode
  } else {
    null
  }) ?: cbc

  override fun lastNotMiniBundleCode(): String {
    return lnmbc ?: EnvUtil.assetsBundleCode()
  }

  override fun loadingManager(): LoadingManager {
    return loadingManager
  }

  override fun markBundlePathLoaded(bundleCode: String, loaded: Boolean) {
    if (loaded) {
      bundlePathLoadedMarker.add(bundleCode)
    } else {
      bundlePathLoadedMarker.remove(bundleCode)
    }
  }

  @Volatile
  private var pbc: String? = null

  override fun preBundleCode(): String? {
    return pbc
  }

  @Volatile
  private var clientInitialized = false

  /**
   * 注册正在运行的 BundleCode 并持久化。
   *
   * 竞态防护：此处用 [com.quatavio.modules.upgrade.BundleSwapManager.topViewBundleCode]
   * 兜底：若调用时栈顶已被别的 bundle 占据，视为废注册，不覆盖 cbc/runningBundleCode。
   */
  fun registerRunningBundleCode(
    bundleCode: String,
    bundleCate: BundleSwapManager.BundleCate,
    bundleAttr: String
  ) {
    val top = BundleSwapManager.topViewBundleCode()
    // A null top means no view owns the stack yet, so the registration goes ahead. With top "B"
    // and bundleCode "A", it is ignored.
    if (top != null && top != bundleCode) {
      SentryLogcatAdapter.w("upgrade", "registerRunningBundleCode: stale register ignored, bundleCode=$bundleCode, topCode=$top")
      return
    }
    cbc = bundleCode
    runningBundleCode = bundleCode
    // HostingConfiguration decides whether this code also becomes the persisted last-loaded code.
    hostingConfig.saveRunningBundleCode(bundleCode, bundleCate, bundleAttr)
  }

  override fun runningBundleCode(): String? {
    return runningBundleCode
  }

  fun settleClientInitialized(suc: Boolean) {
    clientInitialized = suc
  }

  /**
   * 切换将要加载的 BundleCode，并记录切换前的 BundleCode
   */
  fun switchBundleCode(bundleCode: String) {
    // The old value is captured before it is overwritten. Switching to "A" and then to "B" leaves
    // pbc "A" and cbc "B". Nothing is persisted here.
    pbc = cbc
    cbc = bundleCode
  }

}
