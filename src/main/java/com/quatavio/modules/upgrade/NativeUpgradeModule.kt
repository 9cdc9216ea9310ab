/*
 * Exposes bundle upgrade and bundle swapping to JavaScript through React Native, passing each call
 * to the shared UpgradeContext, to BundleSwapManager or to HostingContext. Methods that take a
 * Promise settle it with the result or reject it with an error code; the rest return a value
 * directly. Numbers from JS arrive as Double and are cut to Int with toInt before they reach
 * UpgradeContext, so 2.7 becomes 2. Results go back to JS as primitives, Double or
 * WritableNativeMap.
 */
package com.quatavio.modules.upgrade

import android.app.Application

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.module.annotations.ReactModule
import com.quatavio.NativeUpgradeModuleSpec
import com.quatavio.base.lifecycle.KtxActivityManger
import com.quatavio.context.HostingContext
import com.quatavio.utils.EnvUtil

import java.io.File
import java.io.FileNotFoundException

@ReactModule(name = "NativeUpgradeModule")
class NativeUpgradeModule(reactContext: ReactApplicationContext) :
    NativeUpgradeModuleSpec(reactContext) {
    /**
     * Obtained once per module instance through getInstance, and used by every upgrade call below.
     */
    private val upgradeContext = UpgradeContext.getInstance(reactContext)

    override fun fileExists(filePath: String, promise: Promise) {
        val ok = upgradeContext.fileExists(filePath)
        promise.resolve(ok)
    }

    override fun currentBundleCode(): String {
        return EnvUtil.currentBundleCode()
    }

    override fun runningBundleCode(): String? {
        return HostingContext.context.runningBundleCode()
    }

    override fun preBundleCode(): String? {
        return EnvUtil.preBundleCode()
    }

    override fun assetsBundleCode(): String {
        return EnvUtil.assetsBundleCode()
    }

    /**
     * Computed when the constants are exported. Version and build are reported only for a bundle
     * whose path HostingContext has loaded; otherwise both are 0.
     */
    override fun getTypedExportedConstants(): MutableMap<String, Any> {
        val bundleCodeKey = "BUNDLE_CODE"
        val bundleVersionNumKey = "BUNDLE_VERSION_NUM"
        val bundleBuildNumKey = "BUNDLE_BUILD_NUM"
        // Read from HostingContext, whereas currentBundleCode() above reads EnvUtil, so the two
        // can be different sources.
        val bundleCodeVal = HostingContext.context.currentBundleCode()
        val bundleVersionNumVal = getVersionNumForBundle(bundleCodeVal)
        val bundleBuildNumVal = getBuildNumForBundle(bundleCodeVal)

        return hashMapOf(
            bundleCodeKey to bundleCodeVal,
            bundleVersionNumKey to bundleVersionNumVal,
            bundleBuildNumKey to bundleBuildNumVal
        )
    }

    override fun stopMiniLoading() {
        BundleSwapManager.stopMiniLoading()
    }

    /**
     * Returns 0 without asking upgradeContext when the bundle path is not loaded. If it is loaded
     * and the stored version is 5, the result is 5.
     */
    private fun getVersionNumForBundle(bundleCode: String): Int {
        return if (HostingContext.context.isBundlePathLoaded(bundleCode)) {
            upgradeContext.getVersionNum(bundleCode)
        } else {
            0
        }
    }

    private fun getBuildNumForBundle(bundleCode: String): Int {
        return if (HostingContext.context.isBundlePathLoaded(bundleCode)) {
            upgradeContext.getBuildNum(bundleCode)
        } else {
            0
        }
    }

    override fun bundleExists(bundleCode: String, promise: Promise) {
        val ok = upgradeContext.bundleExists(bundleCode)
        promise.resolve(ok)
    }

    override fun fetchBundleFileFromAssets(
        bundleCode: String,
        versionNum: Double,
        buildNum: Double,
        promise: Promise
    ) {
        // versionNum and buildNum are truncated by toInt, so 3.0 becomes 3 and 3.9 also becomes 3.
        // The promise is passed on and settled by upgradeContext.
        upgradeContext.fetchBundleFileFromAssets(bundleCode, versionNum.toInt(), buildNum.toInt(), promise)
    }

    @Throws(FileNotFoundException::class)
    override fun currentJSBundleSha1(bundleCode: String, promise: Promise) {
        promise.resolve(upgradeContext.getCurrentJSBundleSha1(bundleCode))
    }

    override fun assetJSBundleSha1(promise: Promise) {
        // In native dev mode the promise resolves with a fixed placeholder string and the asset
        // bundle is not hashed.
        if (EnvUtil.nativeDevMode()) {
            promise.resolve("debug_mode_assetJSBundleSha1")
        } else {
            promise.resolve(upgradeContext.getAssetJSBundleSha1())
        }

    }

    override fun getUpgradeMeta(bundleCode: String, promise: Promise) {
        val upgradeMeta = upgradeContext.getUpgradeMeta(bundleCode)
        val meta = WritableNativeMap()
        meta.putBoolean("upgradeExists", upgradeMeta.upgradeExists)
        meta.putBoolean("mustUpdate", upgradeMeta.mustUpdate)
        meta.putString("deployNote", upgradeMeta.deployNote)
        meta.putInt("remindDelay", upgradeMeta.remindDelay)
        meta.putInt("nextVersionNum", upgradeMeta.nextVersionNum)
        meta.putInt("nextBuildNum", upgradeMeta.nextBuildNum)
        meta.putInt("lastSwitchedVersion", upgradeMeta.lastSwitchedVersion)
        meta.putInt("lastSwitchedBuild", upgradeMeta.lastSwitchedBuild)
        meta.putDouble("lastSwitchedAt", upgradeMeta.lastSwitchedAt.toDouble())
        promise.resolve(meta)
    }

    override fun isInvalidVersion(
        bundleCode: String,
        versionNum: Double,
        buildNum: Double,
        promise: Promise?
    ) {
        // Unlike the other calls, the Double values are passed through without toInt.
        val invalid = upgradeContext.isInvalidVersion(bundleCode, versionNum, buildNum)
        promise?.resolve(invalid)
    }

    override fun loadUpgrade(bundleCode: String, promise: Promise) {
        // The first callback switches HostingContext to bundleCode, and the cast throws if the
        // context is not a HostingContext. The second callback does nothing.
        upgradeContext.loadUpgrade(bundleCode, {
            (HostingContext.context as HostingContext).switchBundleCode(bundleCode)
        }, {
        })
        // Resolves with "" once loadUpgrade returns, whichever callback runs, so JS learns nothing
        // here about whether the load succeeded.
        promise.resolve("")
    }

    override fun markEndUpgrade(promise: Promise?) {
        // Uses the code from EnvUtil.currentBundleCode() rather than a parameter passed in.
        upgradeContext.markEndUpgrade(currentBundleCode())
        promise?.resolve("")
    }

    override fun markUpgradeMeta(
        bundleCode: String,
        updateOptions: ReadableMap,
        bundleFile: ReadableMap,
        promise: Promise
    ) {
        upgradeContext.markUpgradeMeta(bundleCode, getUpdateOptions(updateOptions), bundleFile, promise)
    }

    override fun hdiffPatchRes(
        originResPath: String?,
        diffResPath: String?,
        outResPath: String?,
        promise: Promise?
    ) {
        // All four arguments must be non-null. If only promise is null, nothing is called and
        // nothing is reported.
        if (originResPath != null && diffResPath != null && outResPath != null && promise != null) {
            upgradeContext.hdiffPatchRes(originResPath, diffResPath, outResPath, promise)
        } else promise?.reject("ERR_INVALID_PARAMS", "hdiffPatchRes: null parameters")
    }

    override fun registerFileToCurrentVersion(
        bundleCode: String,
        bundlePath: String,
        resPath: String,
        versionNum: Double,
        buildNum: Double,
        bundleCate: String,
        promise: Promise
    ) {
        // bundlePath and resPath are wrapped as File objects, and bundleCate is converted through
        // BundleCate.fromCode.
        upgradeContext.registerFileToCurrentVersion(
            bundleCode,
            File(bundlePath),
            File(resPath),
            versionNum.toInt(),
            buildNum.toInt(),
            BundleSwapManager.BundleCate.fromCode(bundleCate)
        )
        promise.resolve("")
    }

    /**
     * Maps JS keys by position into the UpdateOptions constructor, so keys must stay in
     * constructor order. Missing ids toId, versionSha1, fullFileId and fullResFileId become "".
     * Each null length becomes -1, so {fullFileLength: null} gives -1 while 1024 stays 1024.
     */
    private fun getUpdateOptions(options: ReadableMap): UpdateOptions {
        return UpdateOptions(
            options.getString("toId") ?: "",
            options.getInt("toVersionNum"),
            options.getInt("toBuildNum"),
            options.getString("toBundleCate"),
            options.getString("toBundleAttr"),
            options.getString("toDeployNote"),
            options.getInt("toMustUpdate"),
            options.getString("versionSha1") ?: "",
            options.getInt("versionNum"),
            options.getInt("buildNum"),
            options.getString("fullFileId") ?: "",
            if (options.isNull("fullFileLength")) {
                -1
            } else options.getInt("fullFileLength"),
            options.getString("fullBundleDigest"),
            options.getString("diffFileId"),
            if (options.isNull("diffFileLength")) {
                -1
            } else options.getInt("diffFileLength"),
            options.getBoolean("useDiff"),
            options.getString("fullResFileId") ?: "",
            if (options.isNull("fullResFileLength")) {
                -1
            } else options.getInt("fullResFileLength"),
            options.getString("diffResFileId"),
            if (options.isNull("diffResFileLength")) {
                -1
            } else options.getInt("diffResFileLength")
        )
    }

    override fun fetchUpdateDiffMeta(
        bundleCode: String,
        // UpdateOptions 对象
        options: ReadableMap,
        promise: Promise
    ) {
        // The same options are converted as in markUpgradeMeta.
        val updateOptions = getUpdateOptions(options)
        val updateDiffMeta = upgradeContext.fetchUpdateDiffMeta(bundleCode, updateOptions)
        // A null result resolves as an empty map instead of null, so JS always receives an object.
        if (updateDiffMeta != null) {
            val meta = WritableNativeMap()
            meta.putBoolean("diff", updateDiffMeta.diff)
            meta.putString("originPath", updateDiffMeta.originPath)
            meta.putString("outPath", updateDiffMeta.outPath)
            meta.putString("originResPath", updateDiffMeta.originResPath)
            meta.putString("outResPath", updateDiffMeta.outResPath)
            promise.resolve(meta)
        } else {
            promise.resolve(WritableNativeMap())
        }
    }

    override fun downloadBundleFile(
        bundleCode: String,
        fileUrl: String,
        fileName: String,
        fileResUrl: String,
        promise: Promise
    ) {
        upgradeContext.downloadBundleFile(bundleCode, fileUrl, fileName, fileResUrl, promise)
    }

    /**
     * The Int is widened to Double for the bridge.
     */
    override fun getBuildNum(bundleCode: String, promise: Promise) {
        val buildNum = upgradeContext.getBuildNum(bundleCode)
        promise.resolve(buildNum.toDouble())
    }

    override fun getVersionNum(bundleCode: String, promise: Promise) {
        val versionNum = upgradeContext.getVersionNum(bundleCode)
        promise.resolve(versionNum.toDouble())
    }

    // ===== mini bundle 缓存 / 复用 =====

    override fun preloadBundle(bundleCode: String?, promise: Promise?) {
        // Null and "" are both rejected before any lookup is made.
        if (bundleCode.isNullOrEmpty()) {
            promise?.reject("ERR_INVALID_PARAMS", "preloadBundle: null parameters")
            return
        }
        // Rejects when no JS bundle path is found for the code.
        val jsBundlePath = upgradeContext.fetchAndCleanJSBundlePath(bundleCode)
        if (jsBundlePath == null) {
            promise?.reject("ERR_BUNDLE_PATH", "preloadBundle: js bundle path not found, bundleCode=$bundleCode")
            return
        }
        val appContext = reactApplicationContext.applicationContext
        // A safe cast. When the application context is not an Application the promise is rejected
        // instead of throwing.
        val application = appContext as? Application
        if (application == null) {
            promise?.reject("ERR_APP_CONTEXT", "preloadBundle: application context is not Application")
            return
        }
        // Category and attributes come from upgradeContext. The callback's first argument is
        // ignored; ok resolves the promise with true and false rejects it. With a null promise the
        // outcome is dropped.
        BundleSwapManager.preload(
            application,
            bundleCode,
            jsBundlePath,
            upgradeContext.getBundleCate(bundleCode),
            upgradeContext.getBundleAttr(bundleCode),
        ) { _, ok ->
            if (ok) promise?.resolve(true)
            else promise?.reject("ERR_PRELOAD_FAILED", "preloadBundle: preload failed, bundleCode=$bundleCode")
        }
    }

    /**
     * Runs the same checks as preloadBundle, then also needs an activity before swapping.
     */
    override fun loadSwapBundle(bundleCode: String?, promise: Promise?) {
        if (bundleCode.isNullOrEmpty()) {
            promise?.reject("ERR_INVALID_PARAMS", "loadSwapBundle: null parameters")
            return
        }
        val jsBundlePath = upgradeContext.fetchAndCleanJSBundlePath(bundleCode)
        if (jsBundlePath == null) {
            promise?.reject("ERR_BUNDLE_PATH", "loadSwapBundle: js bundle path not found, bundleCode=$bundleCode")
            return
        }
        val appContext = reactApplicationContext.applicationContext
        val application = appContext as? Application
        if (application == null) {
            promise?.reject("ERR_APP_CONTEXT", "loadSwapBundle: application context is not Application")
            return
        }
        // Needs the focused activity, or else the current one. If both are null, the promise is
        // rejected.
        val activity = KtxActivityManger.focusedActivity ?: KtxActivityManger.currentActivity
        if (activity == null) {
            promise?.reject("ERR_NO_ACTIVITY", "loadSwapBundle: no activity available, bundleCode=$bundleCode")
            return
        }
        // Unlike preload, this call passes the chosen activity to BundleSwapManager.
        BundleSwapManager.loadSwap(
            application,
            bundleCode,
            jsBundlePath,
            upgradeContext.getBundleCate(bundleCode),
            upgradeContext.getBundleAttr(bundleCode),
            activity,
        ) { _, ok ->
            if (ok) promise?.resolve(true)
            else promise?.reject("ERR_LOAD_SWAP_FAILED", "loadSwapBundle: preload failed, bundleCode=$bundleCode")
        }
    }

    /**
     * Only null is rejected. Any string, including "", is passed to BundleCate.fromCode.
     */
    override fun closeTopBundle(bundleCate: String?, promise: Promise?) {
        if (bundleCate == null) {
            promise?.reject("ERR_INVALID_PARAMS", "closeTopBundle: null parameters")
            return
        }
        val cate = BundleSwapManager.BundleCate.fromCode(bundleCate)
        // Resolves with whatever removeTopOfCate returns for that category.
        promise?.resolve(BundleSwapManager.removeTopOfCate(cate))
    }

    override fun getTopBundleCate(promise: Promise?) {
        // The promise resolves with null when no view is on top, otherwise with the category's
        // code string.
        val top = BundleSwapManager.getTopViewCate()
        if (top == null) {
            promise?.resolve(null)
        } else {
            promise?.resolve(top.code)
        }
    }

    override fun getBundleAttr(bundleCode: String?, promise: Promise?) {
        // A null code is replaced with "" before the lookup.
        promise?.resolve(upgradeContext.getBundleAttr(bundleCode ?: ""))
    }

    override fun getBundleCate(bundleCode: String?, promise: Promise?) {
        // Resolves with the category's code string, not the enum value.
        promise?.resolve(upgradeContext.getBundleCate(bundleCode ?: "").code)
    }

    override fun broadcastBundleEvent(eventName: String?, payload: ReadableMap?) {
        // A null event name is sent as "", while the payload is passed on as given, null included.
        BundleSwapManager.broadcastToBundles(eventName ?: "", payload, reactApplicationContext)
    }

    override fun configureMiniHeader(title: String?, backgroundColor: String?, transparent: Boolean) {
        // Defaults are an empty title and a #F5F5F5 background.
        BundleSwapManager.configureMiniHeader(title ?: "", backgroundColor ?: "#F5F5F5", transparent)
    }

    /**
     * True only when the top view's category is M, and false when there is no top view.
     */
    override fun isCurrentMiniBundle(): Boolean =
        BundleSwapManager.getTopViewCate() == BundleSwapManager.BundleCate.M

    /**
     * Keeps the result of closing the shown mini, but destroys any hidden mini in every case
     * before returning it.
     */
    override fun destroyMiniIfShowing(): Boolean {
        val result = BundleSwapManager.closeMiniWithDestroy()
        BundleSwapManager.destroyHiddenMini()
        return result
    }

    // Android 端为空实现。
    override fun setMiniEdgeSwipeEnabled(enabled: Boolean) {}

    // mini 返回时切到下一个非 mini 的 bundle。
    override fun swapToNextNonMiniOnBack(): Boolean =
        BundleSwapManager.swapToNextNonMiniOnBack()
}
