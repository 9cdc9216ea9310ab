package com.quatavio.modules.upgrade

/**
 * Shared log tag and module names for the upgrade and hosting modules.
 */
internal const val TAG = "upgrade"
internal const val MOD_NAME = "bundleUpgrade"
internal const val MOD_HOSTING_NAME = "bundleHosting"
internal const val KEY_UPGRADE_EXISTS = "upgradeExists"

/**
 * The current, next and previous key groups store the same fields for the running, pending and
 * prior versions.
 */
internal const val KEY_CURRENT_VERSION = "currentVersion"
internal const val KEY_CURRENT_BUILD = "currentBuild"
internal const val KEY_CURRENT_BUNDLE_CATE = "currentBundleCate"
internal const val KEY_CURRENT_BUNDLE_ATTR = "currentBundleAttr"
internal const val KEY_CURRENT_DEPLOY_NOTE = "currentDeployNote"

internal const val KEY_NEXT_VERSION = "nextVersion"
internal const val KEY_NEXT_BUILD = "nextBuild"
internal const val KEY_NEXT_BUNDLE_CATE = "nextBundleCate"
internal const val KEY_NEXT_BUNDLE_ATTR = "nextBundleAttr"
internal const val KEY_NEXT_DEPLOY_NOTE = "nextDeployNote"
internal const val KEY_NEXT_MUST_UPDATE = "nextMustUpdate"

internal const val KEY_NEXT_REMIND_DELAY = "nextUpgradeRemindDelay"

internal const val KEY_PREVIOUS_VERSION = "previousVersion"
internal const val KEY_PREVIOUS_BUILD = "previousBuild"
internal const val KEY_PREVIOUS_BUNDLE_CATE = "previousBundleCate"
internal const val KEY_PREVIOUS_BUNDLE_ATTR = "previousBundleAttr"

// updater 本地字段
internal const val KEY_INVALID_VERSION = "invalidVersion"
internal const val KEY_INVALID_VERSION_CREATED_AT = "invalidVersionCreatedAt"
internal const val KEY_LAST_LOAD_IN_BUNDLE_CODE = "lastLoadInBundleCode"
internal const val KEY_LAST_SWITCHED_VERSION = "lastSwitchedVersion"
internal const val KEY_LAST_SWITCHED_BUILD = "lastSwitchedBuild"
internal const val KEY_LAST_SWITCHED_AT = "lastSwitchedAt"

// Hosting 本地字段
internal const val KEY_RUNNING_BUNDLE_CODE = "runningBundleCode"
/**
 * Read as an Int defaulting to 0. Any value above 0 makes the bundle loader set
 * KEY_ROLLBACK_ATTEMPTS to 1.
 */
internal const val KEY_WILL_ROLLBACK_VERSION = "willRollbackVersion"
internal const val KEY_ROLLBACK_ATTEMPTS = "rollbackAttempts"

/**
 * Working directory names for downloads, unzipped archives and patched output.
 */
internal const val DIR_DOWNLOAD = "_download"
internal const val DIR_UNZIP = "_unzip"
internal const val DIR_PATCHED = "_patched"
