/*
 * Keeps the running bundle code, and sometimes a last-loaded code, in a private SharedPreferences
 * file named "bundleHosting". saveRunningBundleCode always writes runningBundleCode, but writes
 * lastLoadInBundleCode only when shouldUpdateLastLoadInBundleCode allows it. Both getters return
 * null until their key has been saved.
 */
package com.quatavio.context

import android.annotation.SuppressLint
import android.content.Context
import com.quatavio.base.Ktx
import com.quatavio.modules.upgrade.BundleSwapManager
import com.quatavio.utils.EnvUtil

internal class HostingConfiguration {

  private val prefs by lazy {
    Ktx.app.getSharedPreferences("bundleHosting", Context.MODE_PRIVATE)
  }

  private fun buildBundleAttrList(bundleAttr: String): MutableList<String> {
    // Empty pieces are dropped, so "L,,X," gives [L, X] and an empty string gives an empty list.
    return bundleAttr.split(",").filter { it.isNotEmpty() }.toMutableList()
  }

  @SuppressLint("ApplySharedPref")
  fun saveRunningBundleCode(
    bundleCode: String,
    bundleCate: BundleSwapManager.BundleCate,
    bundleAttr: String
  ) {
    if (shouldUpdateLastLoadInBundleCode(bundleCode, bundleCate, bundleAttr)) {
      prefs.edit().putString("lastLoadInBundleCode", bundleCode).apply()
    }
    prefs.edit().putString("runningBundleCode", bundleCode).apply()
  }

  private fun shouldUpdateLastLoadInBundleCode(
    bundleCode: String,
    bundleCate: BundleSwapManager.BundleCate,
    bundleAttr: String
  ): Boolean {
    // The assets bundle code is never recorded, and category M is never recorded. Category N is
    // recorded only if its attributes contain "L", and any other category is always recorded.
    if (bundleCode == EnvUtil.assetsBundleCode()) {
      return false
    }
    if (bundleCate == BundleSwapManager.BundleCate.M) {
      return false
    }
    return if (bundleCate == BundleSwapManager.BundleCate.N) {
      buildBundleAttrList(bundleAttr).contains("L")
    } else {
      true
    }
  }

  val runningBundleCode: String?
    get() = prefs.getString("runningBundleCode", null)

  /**
   * This reads the "lastLoadInBundleCode" key written by saveRunningBundleCode.
   */
  val lastNotMiniBundleCode: String?
    get() = prefs.getString("lastLoadInBundleCode", null)
}
