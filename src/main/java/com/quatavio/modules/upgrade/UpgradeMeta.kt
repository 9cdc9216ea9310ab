/*
 * Immutable record of upgrade availability, the next target version and bundle, and the last
 * switched version.
 */
package com.quatavio.modules.upgrade

/**
 * Next bundle category and attribute are nullable strings here, unlike VersionBuild's enum.
 */
data class UpgradeMeta(
    val upgradeExists: Boolean,
    val mustUpdate: Boolean,
    val deployNote: String?,
    val remindDelay: Int,
    val nextVersionNum: Int,
    val nextBuildNum: Int,
    val nextBundleCate: String?,
    val nextBundleAttr: String?,
    val lastSwitchedVersion: Int,
    val lastSwitchedBuild: Int,
    val lastSwitchedAt: Long,
)
