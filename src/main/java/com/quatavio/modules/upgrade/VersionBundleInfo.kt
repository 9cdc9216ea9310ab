package com.quatavio.modules.upgrade

/**
 * Unlike VersionBuild, bundleAttr has no default here and must always be passed.
 */
data class VersionBundleInfo(
    // 不含后缀的原始名，工程内唯一
    val bundleCode: String,
    val versionNum: Int,
    val buildNum: Int,
    // bundleCate 为枚举
    val bundleCate: BundleSwapManager.BundleCate,
    val bundleAttr: String,  // 专用包的标记，与 bundleCate 联合确定一份基线包
    val bundleName: String, // 含后缀的名字
    val bundleResName: String, // jsBundle 实际的名字
)
