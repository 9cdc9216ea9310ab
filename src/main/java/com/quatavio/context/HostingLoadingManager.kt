/*
 * Forwards each LoadingManager call unchanged to a BundleLoadingManager. That manager is created
 * lazily, so it first exists when one of these calls or bundleManager is used.
 */
package com.quatavio.context

/**
 * BundleLoadingManager 的代理类
 *
 */
class HostingLoadingManager : LoadingManager {

  val bundleManager by lazy {
    BundleLoadingManager()
  }

  override fun hideBundleLoading() {
    bundleManager.hideBundleLoading()
  }

  override fun isSnapshotReady(): Boolean {
    return bundleManager.isSnapshotReady()
  }

  override fun prepareSnapshot() {
    bundleManager.prepareSnapshot()
  }

  override fun showBundleLoading() {
    bundleManager.showBundleLoading()
  }
}
