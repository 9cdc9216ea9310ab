/*
 * Immutable value combining version and build numbers with a bundle category and attribute.
 */
package com.quatavio.modules.upgrade

data class VersionBuild(
    val versionNum: Int,
    val buildNum: Int,
    val bundleCate: BundleSwapManager.BundleCate,
    val bundleAttr: String = "",  // 专用包的标记，与 bundleCate 联合确定一份基线包
)
