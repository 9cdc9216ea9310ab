/*
 * Host state that bundle code queries: hosting mode, client setup, loaded flags for each bundle
 * code, the running, current and previous bundle codes, and the LoadingManager to use.
 */
package com.quatavio.context

interface ConstraintContext {
  fun isHostingMode(): Boolean
  fun isClientInitialized(): Boolean
  fun isBundlePathLoaded(bundleCode: String): Boolean
  fun markBundlePathLoaded(bundleCode: String, loaded: Boolean)
  fun runningBundleCode(): String?
  fun currentBundleCode(): String
  fun preBundleCode(): String?
  fun lastNotMiniBundleCode(): String
  fun loadingManager(): LoadingManager
}
