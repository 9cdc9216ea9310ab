/*
 * Holds a bundle code with name fields set later; only bundleCode counts for equality.
 */
package com.quatavio.modules.upgrade

data class PrefetchBundleMeta(
    val bundleCode: String
) {
    var bundleName: String? = null
    var bundleSimpleName: String? = null
    var bundleResName: String? = null
}
