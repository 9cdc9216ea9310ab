/*
 * Keeps the JS bundles for each bundle code under filesDir/bundleUpgrade, and keeps one
 * SharedPreferences file per code recording which version is current, pending, previous or marked
 * invalid. Bundles come from packaged assets or from two HTTP archives. markUpgradeMeta installs
 * one as pending, and any lookup through fetchAndCleanJSBundlePath promotes it to current and arms
 * rollback until markEndUpgrade confirms it. An armed version that an earlier process loaded is
 * rolled back by the next process. Loads first go through BundleSwapManager swaps; if the first
 * swap fails, the process switches for good to reloading the React host or bridge.
 */
package com.quatavio.modules.upgrade

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.core.content.edit
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.quatavio.R
import com.quatavio.base.Ktx
import com.quatavio.context.DispatcherTaskScope
import com.quatavio.context.HostingContext
import com.quatavio.utils.ClassUtil
import com.quatavio.utils.EnvUtil
import io.sentry.android.core.SentryLogcatAdapter
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Field
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.LazyThreadSafetyMode
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.buffer
import okio.sink


internal const val TAG = "upgrade"
internal const val MOD_NAME = "bundleUpgrade"
internal const val MOD_HOSTING_NAME = "bundleHosting"
/**
 * Preference keys for the per-code file from getPrefs. UpgradeContext writes the same strings as
 * literals, so editing a constant here does not change what it stores or reads.
 */
internal const val KEY_UPGRADE_EXISTS = "upgradeExists"

/**
 * The current* keys describe the installed version that getCurrentJSBundleFile resolves to.
 */
internal const val KEY_CURRENT_VERSION = "currentVersion"
internal const val KEY_CURRENT_BUILD = "currentBuild"
internal const val KEY_CURRENT_BUNDLE_CATE = "currentBundleCate"
internal const val KEY_CURRENT_BUNDLE_ATTR = "currentBundleAttr"
internal const val KEY_CURRENT_DEPLOY_NOTE = "currentDeployNote"

/**
 * The next* keys describe a downloaded version waiting to be promoted; they only count while
 * upgradeExists is true.
 */
internal const val KEY_NEXT_VERSION = "nextVersion"
internal const val KEY_NEXT_BUILD = "nextBuild"
internal const val KEY_NEXT_BUNDLE_CATE = "nextBundleCate"
internal const val KEY_NEXT_BUNDLE_ATTR = "nextBundleAttr"
internal const val KEY_NEXT_DEPLOY_NOTE = "nextDeployNote"
internal const val KEY_NEXT_MUST_UPDATE = "nextMustUpdate"

internal const val KEY_NEXT_REMIND_DELAY = "nextUpgradeRemindDelay"

/**
 * The previous* keys hold the version that was replaced at promotion; that version is the rollback
 * target.
 */
internal const val KEY_PREVIOUS_VERSION = "previousVersion"
internal const val KEY_PREVIOUS_BUILD = "previousBuild"
internal const val KEY_PREVIOUS_BUNDLE_CATE = "previousBundleCate"
internal const val KEY_PREVIOUS_BUNDLE_ATTR = "previousBundleAttr"

// updater 本地字段
internal const val KEY_INVALID_VERSION = "invalidVersion"
/**
 * Wall-clock milliseconds. isInvalidVersion ignores the invalid mark once it is 600 000 ms old.
 */
internal const val KEY_INVALID_VERSION_CREATED_AT = "invalidVersionCreatedAt"
internal const val KEY_LAST_LOAD_IN_BUNDLE_CODE = "lastLoadInBundleCode"
/**
 * Written by markLastSwitched after each successful load and read back through getUpgradeMeta.
 */
internal const val KEY_LAST_SWITCHED_VERSION = "lastSwitchedVersion"
internal const val KEY_LAST_SWITCHED_BUILD = "lastSwitchedBuild"
internal const val KEY_LAST_SWITCHED_AT = "lastSwitchedAt"

// Hosting 本地字段
internal const val KEY_RUNNING_BUNDLE_CODE = "runningBundleCode"
/**
 * At promotion, willRollbackVersion becomes 1 and rollbackAttempts becomes 0. The host delegate
 * raises attempts to 1 when it loads the bundle, and a later process that finds both set rolls the
 * version back.
 */
internal const val KEY_WILL_ROLLBACK_VERSION = "willRollbackVersion"
internal const val KEY_ROLLBACK_ATTEMPTS = "rollbackAttempts"

/**
 * Work directories inside each bundle code's dir. doMarkEndUpgrade never deletes entries with
 * these three names.
 */
internal const val DIR_DOWNLOAD = "_download"
internal const val DIR_UNZIP = "_unzip"
internal const val DIR_PATCHED = "_patched"


/**
 * One instance per process, built on the application context. The Promise methods do their work on
 * DispatcherTaskScope coroutines and resolve null or false on failure instead of rejecting;
 * hdiffPatchRes is the only one that rejects.
 */
class UpgradeContext private constructor(private val appCtx: Context) {

  companion object {

    @Volatile
    private var instance: UpgradeContext? = null

    @JvmStatic
    fun getInstance(context: Context): UpgradeContext {
      // The volatile read skips the lock once the instance exists. The second check inside the
      // lock stops two threads from both building one, and only the application context is kept.
      return instance ?: synchronized(this) {
        instance ?: UpgradeContext(context.applicationContext).also {

          instance = it
        }
      }
    }

    /**
     * One client is shared by every download and built on first use. The 60 s read timeout applies
     * to each read, not to the whole transfer.
     */
    private val okHttpClient: OkHttpClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
      OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    }

    /**
     * Keyed by pref file name. It lives in the companion, so it is shared process-wide and each
     * file is opened once.
     */
    private val prefsCache = ConcurrentHashMap<String, SharedPreferences>()

  }

  private val fileDir = appCtx.filesDir

  /**
   * Becomes true on the first successful swap and is never reset. After that, a failed swap ends
   * in fallback instead of switching to legacy loading.
   */
  @Volatile
  private var bundleSwapCommitted: Boolean = false

  /**
   * Set by loadBundleWithLegacy and never cleared. Once true, every later load goes straight to
   * doLegacyLoad, and getLoadBundleCode returns the current bundle code.
   */
  @Volatile
  private var isLegacyBundleLoad: Boolean = false

  /**
   * Path of the last reload started by loadBridgeBundle or loadNewArchBundle. Asking again for the
   * same path returns true without reloading.
   */
  @Volatile
  private var lastReloadFile: String? = null

  /**
   * Root for every bundle code. The layout is
   * bundleUpgrade/<bundleCode>/<appVersionCode>-<version>-<build>/index.bundle, with the resources
   * stored beside index.bundle.
   */
  private val upgradeTopDir = File(fileDir, "bundleUpgrade").also {
    if (!it.exists()) it.mkdirs()
  }

  /**
   * Hashes the packaged index.android.bundle asset. A missing asset yields the marker null_sha1,
   * which getCurrentJSBundleSha1 also uses; other read errors are rethrown unchecked.
   */
  private fun assetJsBundleSha1(): String {
    val stream = try {
      appCtx.assets.open("index.android.bundle")
    } catch (err: FileNotFoundException) {
      return "null_sha1"
    } catch (err: IOException) {
      throw RuntimeException(err)
    }
    return stream.use { sha1(it) }
  }

  /**
   * Computed only on first request, because hashing reads the whole asset.
   */
  private val assetBundleSha1: String by lazy { assetJsBundleSha1() }

  /**
   * Bundle codes with a load in progress. doLoadUpgrade refuses a second load of the same code
   * until the first one removes it in one of its outcome branches.
   */
  private val reloadingBundles = ConcurrentHashMap.newKeySet<String>()

  /**
   * Codes promoted, or loaded with rollback armed, during this process. maybeRollbackUpgrade skips
   * them, so a version is never rolled back in the process that put it in place. doMarkEndUpgrade
   * removes the code again.
   */
  internal val promotedInProcess = ConcurrentHashMap.newKeySet<String>()

  /**
   * Serializes asset registration between init and fetchJSBundlePath, so two threads do not copy
   * the same archives at the same time.
   */
  private val registerAssetsBundlesLock = Any()

  /**
   * Runs on whichever thread first calls getInstance and copies asset bundles to disk, so that
   * first call does file I/O.
   */
  init {
    registerBundlesFromAssetsToCurrent()
  }

  /**
   * Moves the running UI onto bundleCode and reports through callback or fallback. The path comes
   * from fetchAndCleanJSBundlePath, which can promote a pending upgrade. In legacy mode the
   * runtime is reloaded; otherwise BundleSwapManager swaps on the UI thread, and a top view
   * already showing the same file counts as success without loading.
   */
  private fun doLoadUpgrade(
    bundleCode: String,
    callback: () -> Unit,
    fallback: () -> Unit,
  ) {
    // A concurrent load of the same code is refused rather than queued.
    if (bundleCode in reloadingBundles) {
      SentryLogcatAdapter.w(
        "upgrade",
        "doLoadUpgrade: already reloading, skip, bundleCode=$bundleCode",
      )
      fallback()
      return
    }

    // Legacy mode is never left once set, so no swap is tried. The path is resolved here and the
    // reload runs on the UI thread.
    if (isLegacyBundleLoad) {
      // Resolving the path can already promote a pending upgrade, so the prefs change before any
      // load is attempted.
      val jsPath = fetchAndCleanJSBundlePath(bundleCode)
      if (jsPath == null) {
        fallback()
        return
      }
      UiThreadUtil.runOnUiThread {
        val currentAct =
          BundleSwapManager.currentActivity()
        if (currentAct == null) {
          fallback()
          return@runOnUiThread
        }
        doLegacyLoad(bundleCode, jsPath, currentAct, callback, fallback)
      }
      return
    }

    val jsPath = fetchAndCleanJSBundlePath(bundleCode)
    if (jsPath == null) {
      fallback()
      return
    }

    // The top view already runs this exact file, so nothing is reloaded.
    if (!isLegacyBundleLoad &&
      BundleSwapManager.topViewBundlePath() == jsPath
    ) {
      callback()
      return
    }

    // BundleSwapManager.loadSwap needs the Application. appCtx is the application context kept by
    // getInstance.
    val app = appCtx as? Application
    if (app == null) {
      fallback()
      return
    }

    // Read before the swap, because the success branch needs to know whether this code was the
    // hosting context's current bundle when the load began.
    val cate = getBundleCate(bundleCode)
    val isCurrentBundle = bundleCode == HostingContext.context.currentBundleCode()

    // Added before posting to the UI thread, so a second call that arrives in the meantime is
    // refused at the top.
    reloadingBundles.add(bundleCode)
    SentryLogcatAdapter.w(
      "upgrade",
      "doLoadUpgrade: reloadingBundles add, " +
        "bundleCode=$bundleCode, " +
        "jsPath=$jsPath, cate=$cate",
    )

    // Activity lookup and the swap itself both run on the UI thread.
    UiThreadUtil.runOnUiThread {
      val currentAct =
        BundleSwapManager.currentActivity()
      if (currentAct == null) {
        reloadingBundles.remove(bundleCode)
        fallback()
        return@runOnUiThread
      }

      try {
        BundleSwapManager.loadSwap(
          application = app,
          bundleCode = bundleCode,
          bundlePath = jsPath,
          bundleCate = cate,
          bundleAttr = getBundleAttr(bundleCode),
          activity = currentAct,
        ) { _, swapSucceeded ->
          if (swapSucceeded) {
            // The first success commits swap mode for the rest of the process.
            if (!bundleSwapCommitted) {
              bundleSwapCommitted = true
              SentryLogcatAdapter.w(
                "upgrade",
                "bundle load mode committed: swap",
              )
            }
            reloadingBundles.remove(bundleCode)
            // Records the now-current version and the time, then marks the path loaded. Only the
            // hosting context's current code is passed on to notifyUpgradeFinished, with its
            // version and build.
            markLastSwitched(bundleCode)
            HostingContext.context.markBundlePathLoaded(bundleCode, true)
            if (isCurrentBundle) {
              BundleSwapManager.notifyUpgradeFinished(
                getVersionNum(bundleCode),
                getBuildNum(bundleCode),
              )
            }
            callback()
          } else {
            // A failure for category M bundles, or while the mini display is active, never falls
            // through to legacy loading.
            if (cate === BundleSwapManager.BundleCate.M) {
              reloadingBundles.remove(bundleCode)
              fallback()
              return@loadSwap
            }

            if (BundleSwapManager.isMiniDisplayActive()) {
              reloadingBundles.remove(bundleCode)
              fallback()
              return@loadSwap
            }

            // Once swap mode has succeeded, never switch to legacy loading.
            if (bundleSwapCommitted) {
              SentryLogcatAdapter.w(
                "upgrade",
                "loadSwap failed in swap mode: bundleCode=$bundleCode, " +
                  "no legacy fallback",
              )
              reloadingBundles.remove(bundleCode)
              fallback()
              return@loadSwap
            }

            // Only the first swap failure before any success gets here. The destroy queue is
            // drained and the bundle is reloaded the legacy way, which turns legacy mode on for
            // good.
            SentryLogcatAdapter.w(
              "upgrade",
              "bundle load mode committed: legacy" +
                " (first swap failed), bundleCode=$bundleCode",
            )
            BundleSwapManager.drainDestroyQueue()
            doLegacyLoad(
              bundleCode, jsPath,
              currentAct, callback, fallback,
            )
          }
        }
      } catch (e: Throwable) {
        // A throw from loadSwap clears the reloading mark and falls back.
        SentryLogcatAdapter.e(
          "upgrade",
          "loadSwap failed",
          e,
        )
        reloadingBundles.remove(bundleCode)
        fallback()
      }
    }
  }

  /**
   * Reloads the whole React runtime onto jsPath while the bundle loading overlay is shown. On
   * failure or a thrown error the overlay is hidden and fallback runs; on success the overlay is
   * not hidden here.
   */
  private fun doLegacyLoad(
    bundleCode: String,
    jsPath: String,
    currentAct: Activity,
    callback: () -> Unit,
    fallback: () -> Unit,
  ) {
    // Adding again is harmless when doLoadUpgrade already added the code. The legacy branch of
    // doLoadUpgrade depends on this add.
    reloadingBundles.add(bundleCode)

    HostingContext.context.loadingManager().showBundleLoading()

    val reloadOk: Boolean
    try {
      reloadOk = loadBundleWithLegacy(jsPath, currentAct)
    } catch (e: Throwable) {
      SentryLogcatAdapter.e(
        "upgrade",
        "loadBundleWithLegacy failed",
        e,
      )
      reloadingBundles.remove(bundleCode)
      HostingContext.context.loadingManager().hideBundleLoading()
      fallback()
      return
    }
    reloadingBundles.remove(bundleCode)
    if (reloadOk) {
      markLastSwitched(bundleCode)
      HostingContext.context.markBundlePathLoaded(bundleCode, true)
      callback()
    } else {
      HostingContext.context.loadingManager().hideBundleLoading()
      fallback()
    }
  }

  /**
   * Picks the runtime from DefaultNewArchitectureEntryPoint.getBridgelessEnabled. Bridgeless apps
   * reload the ReactHost; other apps get a new file loader on their ReactInstanceManager.
   */
  private fun loadBundleWithLegacy(
    jsPath: String?,
    currentAct: Activity,
  ): Boolean {
    // Set before trying, so legacy mode stays on even when this load fails.
    isLegacyBundleLoad = true

    return if (DefaultNewArchitectureEntryPoint.getBridgelessEnabled()) {
      loadNewArchBundle(currentAct, jsPath)
    } else {
      val app = currentAct.application as? ReactApplication
      if (app == null || jsPath == null) {
        false
      } else {
        val loader = JSBundleLoader.createFileLoader(jsPath)
        loadBridgeBundle(app, loader, jsPath)
      }
    }
  }

  /**
   * Writes the loader into the private field mBundleLoader by reflection. If that fails, the path
   * goes into mJSBundleFile instead; a failure there propagates to the catch in doLegacyLoad. The
   * context is then rebuilt in the background.
   */
  private fun loadBridgeBundle(
    app: ReactApplication,
    loader: JSBundleLoader,
    jsPath: String?,
  ): Boolean {
    // Same path as the last reload, so it is treated as done without reloading.
    if (jsPath != null && jsPath == lastReloadFile) {
      return true
    }
    val host = app.reactNativeHost
    val holder = host.reactInstanceManager ?: return false
    try {
      val field = holder.javaClass.getDeclaredField("mBundleLoader")
      field.isAccessible = true
      field[holder] = loader
    } catch (e: Throwable) {
      val field = holder.javaClass.getDeclaredField("mJSBundleFile")
      field.isAccessible = true
      field[holder] = jsPath
    }
    // Returns true as soon as the rebuild starts; it does not wait for the new context.
    holder.recreateReactContextInBackground()
    lastReloadFile = jsPath
    return true
  }

  /**
   * filePath is not passed to reload; it only feeds the lastReloadFile check. When the host comes
   * from createReactHost, the reloaded bundle is whatever UpgradeReactHostDelegate.jsBundleLoader
   * resolves.
   */
  private fun loadNewArchBundle(
    activity: Activity,
    filePath: String?,
  ): Boolean {
    if (filePath == null) {
      return false
    }
    if (filePath == lastReloadFile) {
      return true
    }
    val app = activity.application
    val reactApp = app as? ReactApplication ?: return false
    val reactHost = reactApp.reactHost ?: return false
    reactHost.reload("hot upgrade")
    lastReloadFile = filePath
    return true
  }

  /**
   * One file per bundle code and app build: code home with app version code 42 gives
   * bundleUpgrade-42-home. A new app version code therefore starts from empty records.
   */
  internal fun getPrefs(bundleCode: String): SharedPreferences {
    val keyName = keyPref(bundleCode, "bundleUpgrade")
    return prefsCache.getOrPut(keyName) {
      appCtx.getSharedPreferences(keyName, Context.MODE_PRIVATE)
    }
  }

  /**
   * Extracts one asset pair and installs it as the current version, wiping the other version
   * records. Does nothing when the JS archive has no full.bundle entry.
   */
  private fun doCopyBundleFromAssetsToCurrent(
    bundleCode: String,
    versionNum: Int,
    buildNum: Int,
    bundleCate: BundleSwapManager.BundleCate,
    bundleAttr: String,
    bundleName: String,
    bundleResName: String,
  ) {
    val bundleInfo =
      fetchBundleFileInfoFromAssets(
        bundleCode, bundleName, bundleResName,
      )
    if (bundleInfo == null) {
      return
    }
    registerFileToCurrentVersion(
      bundleCode, bundleInfo.bundleFile, bundleInfo.resFile,
      versionNum, buildNum, bundleCate, bundleAttr,
    )
  }

  /**
   * Finds the asset pair that matches code, version and build exactly, then extracts it without
   * installing. The returned map uses the same keys that cleanBundleDir deletes.
   */
  private fun doFetchBundleFileFromAssets(
    bundleCode: String,
    versionNum: Int,
    buildNum: Int,
  ): WritableNativeMap? {
    val stageBundles = fetchVersionBundleInfoFromAssets()
    val stageBundle = stageBundles.firstOrNull {
      (bundleCode == it.bundleCode) &&
        (versionNum == it.versionNum) &&
        (buildNum == it.buildNum)
    }
    if (stageBundle == null) {
      return null
    }
    val bundleInfo =
      fetchBundleFileInfoFromAssets(
        bundleCode,
        stageBundle.bundleName,
        stageBundle.bundleResName,
      )
    if (bundleInfo == null) {
      return null
    }
    val bundleFile = bundleInfo.bundleFile
    val resFile = bundleInfo.resFile
    val downloadDir = bundleInfo.downloadDir
    val unzipDir = bundleInfo.unzipDir
    val unzipResDir = bundleInfo.unzipResDir
    return WritableNativeMap().apply {
      putString("bundlePath", bundleFile.absolutePath)
      putString("resPath", resFile.absolutePath)
      putString("downloadDir", downloadDir.absolutePath)
      putString("unzipDir", unzipDir.absolutePath)
      putString("unzipResDir", unzipResDir.absolutePath)
    }
  }

  /**
   * Prepares paths for applying a diff to the current bundle. With no installed current bundle, or
   * with useDiff false, it returns a disabled DiffMeta with every path null.
   */
  private fun doFetchUpdateDiffMeta(
    bundleCode: String,
    updateOptions: UpdateOptions,
  ): DiffMeta {
    val jsPath = getCurrentJSBundlePath(bundleCode)
    if (jsPath == null || !updateOptions.useDiff) {
      return DiffMeta(false, null, null, null, null)
    }
    // A random id keeps separate patches apart. The patched bundle path is
    // _patched/patched.bundle.<uuid> and is not created. Its resource dir is _patched/res-<uuid>,
    // because bundleResPath of that bundle path is its parent, _patched.
    val uuid = UUID.randomUUID().toString()
    val patchedTopFileDir = File(upgradeDir(bundleCode), "_patched")
    if (!patchedTopFileDir.exists()) {
      patchedTopFileDir.mkdirs()
    }
    val patchedFileDir = File(patchedTopFileDir, "patched.bundle.$uuid")
    // The origin resources are the current version dir, which is the parent of its index.bundle.
    val bundleResPath =
      bundleResPath(getCurrentJSBundleFile(bundleCode))
    val patchedResDir = File(
      bundleResPath(patchedFileDir),
      "res-$uuid",
    )
    if (!patchedResDir.exists()) {
      patchedResDir.mkdirs()
    }
    val patchedResDirPath = patchedResDir.absolutePath
    // Positional fields, in order: diff enabled, current bundle path, patched bundle path, origin
    // resource dir, patched resource dir.
    return DiffMeta(
      true,
      jsPath,
      patchedFileDir.absolutePath,
      bundleResPath,
      patchedResDirPath,
    )
  }

  private fun keyPref(
    bundleCode: String,
    keyName: String,
  ): String {
    return "$keyName-${EnvUtil.appVersionCode(appCtx)}-$bundleCode"
  }

  /**
   * Creates the per-code dir on every call, so callers can build paths under it without checking.
   */
  private fun upgradeDir(bundleCode: String): File {
    val dir =
      File(upgradeTopDir, bundleCode)
    if (!dir.exists()) {
      dir.mkdirs()
    }
    return dir
  }

  /**
   * Maps an asset index such as b2 to a bundle code. The first character is dropped and the rest
   * is parsed as an index into the comma-separated prefetchBundleCodes resource, so b2 picks the
   * third entry. A non-numeric index, or one past the end of the list, throws.
   */
  private fun getBundleCodeFromCodeIndex(
    indexCode: String,
  ): String {
    val codeIdx = indexCode.substring(1)
    val codeIdxInt = codeIdx.toInt()
    val prefetchBundleCodes =
      Ktx.app.getString(R.string.prefetchBundleCodes)
    return prefetchBundleCodes.split(",")[codeIdxInt]
  }

  /**
   * Builds a patched resource dir from the original resources and an extracted resource diff. The
   * diff root is the folder holding DEL.txt, which is searched recursively so the archive may nest
   * it. That root also holds the ADD and UPDATE trees.
   */
  private fun doHdiffPatchRes(
    originResPath: String,
    diffResInputPath: String,
    outResPath: String,
  ) {
    val delFileName = "DEL.txt"
    val unzipDiffResDelFile =
      findFilePathAtDir(File(diffResInputPath), delFileName)
    val patchResInputPath: String
    if ((unzipDiffResDelFile == null) ||
      (unzipDiffResDelFile.parentFile == null)
    ) {
      patchResInputPath = diffResInputPath
    } else {
      patchResInputPath =
        unzipDiffResDelFile.parentFile.absolutePath
    }
    // DEL.txt is required. If none was found, the root falls back to diffResInputPath and opening
    // DEL.txt there throws, which hdiffPatchRes reports by rejecting.
    val delFilePaths = getDelFilePaths(patchResInputPath)
    val originBundleResMap = convertFileMap(originResPath)
    val addFilePaths =
      convertFileMap(File(patchResInputPath, "ADD").absolutePath)
    val updateFilePaths =
      convertFileMap(File(patchResInputPath, "UPDATE").absolutePath)
    // Keeps every original file not listed in DEL.txt, matched by path relative to originResPath.
    // Names ending in .bundle are skipped, so a JS bundle stored beside the resources is not
    // carried over.
    for ((key, value) in originBundleResMap) {
      if (!delFilePaths.contains(key)) {
        if (!key.endsWith(".bundle")) {
          copyFileTo(File(outResPath, key), value)
        }
      }
    }
    // UPDATE entries come after ADD in the map sum, so a path present in both takes the UPDATE
    // file. Copies overwrite anything already written from the originals.
    val addUpdateFilePaths = addFilePaths + updateFilePaths
    for ((key, value) in addUpdateFilePaths) {
      copyFileTo(File(outResPath, key), value)
    }
    // The extracted diff is deleted only after a successful patch; an earlier throw leaves it in
    // place.
    File(diffResInputPath).deleteRecursively()
  }

  /**
   * Keys are paths relative to dirPath: for /x/res holding /x/res/img/a.png, the key is img/a.png.
   * A missing dir gives an empty map.
   */
  private fun convertFileMap(dirPath: String): Map<String, File> {
    val dir = File(dirPath)
    val dirPathLen = dir.absolutePath.length
    return dir.listFilesRecursively().associateBy({
      it.absolutePath.substring(dirPathLen + 1)
    }, { it })
  }

  /**
   * Resources sit in the same dir as index.bundle, so a bundle file's resource path is its parent.
   */
  private fun bundleResPath(bundleFile: File): String {
    return bundleFile.parentFile?.absolutePath
      ?: bundleFile.absolutePath
  }

  /**
   * Blank lines are skipped. Every other line is a relative path to drop, matched exactly against
   * convertFileMap keys.
   */
  private fun getDelFilePaths(diffResPath: String): Set<String> {
    val unzipDiffResDelFile = File(diffResPath, "DEL.txt")
    val paths = mutableSetOf<String>()
    unzipDiffResDelFile.inputStream().use {
      val reader = it.bufferedReader()
      while (true) {
        val line = reader.readLine() ?: break
        if (line.isNotEmpty()) {
          paths.add(line)
        }
      }
    }
    return paths
  }

  /**
   * Forgets every version record for the code: next, current, previous, the pending flag, rollback
   * arming and the invalid mark. lastSwitched* and rollbackAttempts are kept, and files on disk
   * are not touched.
   */
  private fun cleanUpgradeVersion(bundleCode: String) {
    getPrefs(bundleCode).edit {
      remove("nextVersion")
      remove("nextBuild")
      remove("nextBundleCate")
      remove("nextBundleAttr")
      remove("nextDeployNote")
      remove("nextMustUpdate")
      remove("nextUpgradeRemindDelay")
      remove("currentVersion")
      remove("currentBuild")
      remove("currentBundleCate")
      remove("currentBundleAttr")
      remove("currentDeployNote")
      remove("previousVersion")
      remove("previousBuild")
      remove("previousBundleCate")
      remove("previousBundleAttr")
      remove("upgradeExists")
      remove("willRollbackVersion")
      remove("invalidVersion")
      remove("invalidVersionCreatedAt")
    }
  }

  /**
   * With no records this resolves to version 0, build 0, for example 42-0-0/index.bundle. Callers
   * treat a missing file as no current bundle.
   */
  private fun getCurrentJSBundleFile(bundleCode: String): File {
    val versionName = getCurrentVersionName(bundleCode)
    return File(upgradeDir(bundleCode), jsBundleName(versionName))
  }

  private fun jsBundleName(versionName: String): String {
    return "$versionName/index.bundle"
  }

  /**
   * For bundleName b0-3-17-P-a_b.bundle with simple name b0 and suffix .bundle, the middle part is
   * 3-17-P-a_b. That gives version 3, build 17, category code P and attribute a,b. A missing
   * category or attribute becomes an empty string; a missing build throws.
   */
  private fun getVersionBuildFromBundleName(
    bundleName: String,
    bundleSimpleName: String,
    bundleSuffix: String,
  ): VersionBuild {
    // Name layout: <simpleName>-<version>-<build>[-<cate>[-<attr>]]<suffix>
    val x = bundleName.substring(bundleSimpleName.length + 1)
    val vbs = x.substring(0, x.length - bundleSuffix.length).split("-")
    val versionNum = vbs[0].toInt()
    val buildNum = vbs[1].toInt()
    val bundleCate =
      BundleSwapManager.BundleCate.fromCode(vbs.getOrNull(2) ?: "")
    val bundleAttr = vbs.getOrNull(3)?.replace('_', ',') ?: ""
    return VersionBuild(
      versionNum, buildNum, bundleCate, bundleAttr,
    )
  }

  /**
   * Groups assets/bundles by bundle code. Every name ending in .bundle counts, and names ending in
   * -res.bundle are taken as resource archives. The text before the first dash is the code index.
   * If a code has two archives of the same kind, the one listed later wins.
   */
  private fun getBundleMetaMapFromAssets(
    bundleSuffix: String,
    bundleResSuffix: String,
  ): Map<String, PrefetchBundleMeta> {
    val result = mutableMapOf<String, PrefetchBundleMeta>()
    val bundles = appCtx.assets.list("bundles")
    if (bundles != null) {
      bundles.forEach { bundle ->
        if (bundle.endsWith(bundleSuffix)) {
          val codeIndex = bundle.split("-")[0]
          val bundleCode = getBundleCodeFromCodeIndex(codeIndex)
          val bundleMeta =
            result.computeIfAbsent(bundleCode) { code ->
              PrefetchBundleMeta(bundleCode = code)
            }
          bundleMeta.bundleSimpleName = codeIndex
          if (bundle.endsWith(bundleResSuffix)) {
            bundleMeta.bundleResName = bundle
          } else {
            bundleMeta.bundleName = bundle
          }
        }
      }
    }
    return result
  }

  /**
   * Returns only codes that have both a JS archive and a resource archive. Version, build,
   * category and attribute are parsed from the JS archive name.
   */
  private fun fetchVersionBundleInfoFromAssets():
      List<VersionBundleInfo> {
    val bundleSuffix = ".bundle"
    val bundleResSuffix = "-res.bundle"
    val bundleMetaMap =
      getBundleMetaMapFromAssets(bundleSuffix, bundleResSuffix)
    val stageBundles = mutableListOf<VersionBundleInfo>()
    bundleMetaMap.values.forEach { meta ->
      val bundleCode = meta.bundleCode
      val bundleSimpleName = meta.bundleSimpleName
      val bundleName = meta.bundleName
      val bundleResName = meta.bundleResName
      if ((bundleName != null) && (bundleResName != null)) {
        val versionBuild = getVersionBuildFromBundleName(
          bundleName, bundleSimpleName!!, bundleSuffix,
        )
        val stageBundle = VersionBundleInfo(
          bundleCode = bundleCode,
          versionNum = versionBuild.versionNum,
          buildNum = versionBuild.buildNum,
          bundleCate = versionBuild.bundleCate,
          bundleAttr = versionBuild.bundleAttr,
          bundleName = bundleName,
          bundleResName = bundleResName,
        )
        stageBundles.add(stageBundle)
      }
    }
    return stageBundles
  }

  /**
   * Copies both asset archives into a fresh download dir and extracts them. The JS archive must
   * contain an entry ending in full.bundle; otherwise null is returned and the resource archive is
   * never copied. Each archive copy is deleted once extracted.
   */
  private fun fetchBundleFileInfoFromAssets(
    bundleCode: String,
    bundleName: String,
    bundleResName: String,
  ): BundleFileInfo? {
    val reqId = UUID.randomUUID().toString()
    val tmpDownloadDir = getDownloadDir(reqId, bundleCode)
    val bundleTempFile = File(tmpDownloadDir, bundleName)
    val assetsName = "bundles/$bundleName"
    appCtx.assets.open(assetsName).use { input ->
      bundleTempFile.outputStream().use { output ->
        input.copyTo(output)
      }
    }
    val rst1 =
      unzipBundleFile(reqId, bundleCode, bundleTempFile, "full.bundle")
    val (unzipDir, bundleFile) = rst1
    if (bundleFile == null) {
      return null
    }
    val bundleResTempFile = File(tmpDownloadDir, bundleResName)
    val assetsResName = "bundles/$bundleResName"
    appCtx.assets.open(assetsResName).use { input ->
      bundleResTempFile.outputStream().use { output ->
        input.copyTo(output)
      }
    }
    val (unzipResDir, resFile) =
      unzipBundleResFile(reqId, bundleCode, bundleResTempFile)
    return BundleFileInfo(
      bundleFile = bundleFile,
      resFile = resFile,
      downloadDir = tmpDownloadDir,
      unzipDir = unzipDir,
      unzipResDir = unzipResDir,
    )
  }

  /**
   * Builds the version dir name: app version code 42, version 3 and build 17 give 42-3-17.
   * Different app builds therefore keep their bundles in separate dirs.
   */
  private fun versionFor(versionNum: Int, buildNum: Int): String {
    return "${EnvUtil.appVersionCode(appCtx)}-$versionNum-$buildNum"
  }

  private fun getCurrentVersionName(bundleCode: String): String {
    return getBundleVersionName(bundleCode, "currentVersion", "currentBuild")
  }

  /**
   * Absent keys read as 0, so a code with no records gives <appVersionCode>-0-0.
   */
  private fun getBundleVersionName(
    bundleCode: String,
    versionNumName: String,
    buildNumName: String,
  ): String {
    val prefs = getPrefs(bundleCode)
    val versionNum = prefs.getInt(versionNumName, 0)
    val buildNum = prefs.getInt(buildNumName, 0)
    return versionFor(versionNum, buildNum)
  }

  /**
   * Promotes the pending next version to current and moves the old current into previous*, all in
   * one prefs edit. For example, current 3/17 with next 4/2 becomes current 4/2 and previous 3/17.
   * The same edit arms rollback, and the code is then recorded as promoted in this process.
   */
  private fun finishUpgradeForLoadNewVersion(bundleCode: String) {
    if (!getUpgradeMeta(bundleCode).upgradeExists) return
    val prefs = getPrefs(bundleCode)
    val nextVersion = prefs.getInt("nextVersion", 0)
    val nextBuild = prefs.getInt("nextBuild", 0)
    val nextBundleCate = prefs.getString(
      "nextBundleCate",
      BundleSwapManager.BundleCate.P.code,
    )
    val nextBundleAttr = prefs.getString("nextBundleAttr", "")
    val nextDeployNote = prefs.getString("nextDeployNote", "")
    // A flagged upgrade with no usable version numbers is left as it is.
    if ((nextVersion <= 0) && (nextBuild <= 0)) {
      return
    }
    // Read before the edit, because getVersionNum and getBuildNum would return the new values
    // afterwards.
    val currentVersion = getVersionNum(bundleCode)
    val currentBuild = getBuildNum(bundleCode)
    val currentBundleCate = getBundleCate(bundleCode)
    val currentBundleAttr = getBundleAttr(bundleCode)
    prefs.edit {
      remove("nextVersion")
      remove("nextBuild")
      remove("nextBundleCate")
      remove("nextBundleAttr")
      remove("nextDeployNote")
      remove("nextUpgradeRemindDelay")
      remove("nextMustUpdate")
      putInt("currentVersion", nextVersion)
      putInt("currentBuild", nextBuild)
      putString("currentBundleCate", nextBundleCate)
      putString("currentBundleAttr", nextBundleAttr)
      putInt("previousVersion", currentVersion)
      putInt("previousBuild", currentBuild)
      putString("previousBundleCate", currentBundleCate.code)
      putString("previousBundleAttr", currentBundleAttr)
      putString("currentDeployNote", nextDeployNote)
      remove("upgradeExists")
      // Arms rollback with willRollbackVersion 1 and rollbackAttempts 0. The host delegate raises
      // attempts to 1 when it loads the bundle, and markEndUpgrade disarms both.
      putInt("willRollbackVersion", 1)
      putInt("rollbackAttempts", 0)
    }
    promotedInProcess.add(bundleCode)
  }

  /**
   * Records which version was current when a load succeeded, with the wall-clock time in
   * milliseconds.
   */
  private fun markLastSwitched(bundleCode: String) {
    val prefs = getPrefs(bundleCode)
    prefs.edit {
      putInt(
        "lastSwitchedVersion",
        prefs.getInt("currentVersion", 0),
      )
      putInt(
        "lastSwitchedBuild",
        prefs.getInt("currentBuild", 0),
      )
      putLong(
        "lastSwitchedAt",
        System.currentTimeMillis(),
      )
    }
  }

  /**
   * Rolls back only when rollback is armed, the code was not promoted or loaded with arming in
   * this process, and rollbackAttempts is above 0. In other words, a new process finds a version
   * that an earlier process loaded but that markEndUpgrade never disarmed.
   */
  private fun maybeRollbackUpgrade(bundleCode: String) {
    val prefs = getPrefs(bundleCode)
    val willRollback = prefs.getInt("willRollbackVersion", 0)
    if (willRollback <= 0) {
      return
    }
    if (bundleCode in promotedInProcess) {
      return
    }
    val rollbackAttempts = prefs.getInt("rollbackAttempts", 0)
    if (rollbackAttempts <= 0) {
      return
    }
    SentryLogcatAdapter.w(
      "upgrade",
      "maybeRollbackUpgrade enter, bundleCode: $bundleCode, willRollback: $willRollback",
    )
    // Taken before rollbackUpgrade rewrites current*, so the version recorded as invalid is the
    // failed one.
    val failedVersion = getCurrentVersionName(bundleCode)
    val rollbackSuccess = rollbackUpgrade(bundleCode)
    // If there is no previous version, the arming stays in place and the check repeats on each
    // later call.
    if (rollbackSuccess) {
      prefs.edit {
        remove("willRollbackVersion")
        remove("rollbackAttempts")
        putString("invalidVersion", failedVersion)
        putLong(
          "invalidVersionCreatedAt",
          System.currentTimeMillis(),
        )
      }
    }
  }

  /**
   * Deletes the current version dir and points current* back at previous*. previous* is then
   * cleared, so a second rollback finds nothing. A missing previous category reads as P and a
   * missing attribute as empty.
   */
  private fun rollbackUpgrade(bundleCode: String): Boolean {
    val prefs = getPrefs(bundleCode)
    val previousVersion = prefs.getInt("previousVersion", 0)
    val previousBuild = prefs.getInt("previousBuild", 0)
    val previousBundleCate = prefs.getString("previousBundleCate", "P")
    val previousBundleAttr = prefs.getString("previousBundleAttr", "")
    if ((previousVersion <= 0) && (previousBuild <= 0)) {
      SentryLogcatAdapter.w(
        "upgrade",
        "rollbackUpgrade skipped, no previous version, bundleCode: $bundleCode",
      )
      return false
    }
    val currentVersion = getCurrentVersionName(bundleCode)
    SentryLogcatAdapter.w(
      "upgrade",
      "rollbackUpgrade, bundleCode: $bundleCode, " +
        "rollback to: $previousVersion-$previousBuild, " +
        "deleting: $currentVersion",
    )
    val currentFile =
      File(upgradeDir(bundleCode), jsBundleName(currentVersion))
    // Removes the whole version dir, bundle and resources together.
    deleteStandardBundleDir(currentFile)
    prefs.edit {
      putInt("currentVersion", previousVersion)
      putInt("currentBuild", previousBuild)
      putString("currentBundleCate", previousBundleCate)
      putString("currentBundleAttr", previousBundleAttr)
      remove("currentDeployNote")
      remove("previousVersion")
      remove("previousBuild")
      remove("previousBundleCate")
      remove("previousBundleAttr")
    }
    return true
  }

  /**
   * Returns null when an upgrade is flagged but its next file is missing, so callers fall back to
   * the current bundle.
   */
  private fun getUpgradeJSBundlePath(bundleCode: String): String? {
    if (!getUpgradeMeta(bundleCode).upgradeExists) {
      return getCurrentJSBundlePath(bundleCode)
    }
    val versionName =
      getBundleVersionName(bundleCode, "nextVersion", "nextBuild")
    val nextFile =
      File(upgradeDir(bundleCode), jsBundleName(versionName))
    if (!nextFile.exists()) {
      return null
    }
    val nextJSBundlePath = nextFile.absolutePath
    return nextJSBundlePath
  }

  private fun getCurrentJSBundlePath(bundleCode: String): String? {
    val curBundleFile = getCurrentJSBundleFile(bundleCode)
    if (curBundleFile.exists()) {
      return curBundleFile.absolutePath
    }
    return null
  }

  /**
   * Deletes each of the five paths a bundle file map can hold; absent or null entries are skipped.
   */
  private fun cleanBundleDir(bundleFile: ReadableMap) {
    doCleanBundleDir(bundleFile, "bundlePath")
    doCleanBundleDir(bundleFile, "resPath")
    doCleanBundleDir(bundleFile, "downloadDir")
    doCleanBundleDir(bundleFile, "unzipDir")
    doCleanBundleDir(bundleFile, "unzipResDir")
  }

  private fun doCleanBundleDir(
    bundleFile: ReadableMap,
    dirName: String,
  ) {
    if (!bundleFile.hasKey(dirName)) {
      return
    }
    val path = bundleFile.getString(dirName)
    if (path == null) {
      return
    }
    val dir = File(path)
    if (dir.exists()) {
      if (dir.isDirectory) {
        dir.deleteRecursively()
      } else {
        dir.delete()
      }
    }
  }

  /**
   * Extracts only the first entry whose name ends in fileName into _unzip/<reqId>. The archive is
   * deleted whether or not that entry was found. A null second value means no such entry existed.
   */
  private fun unzipBundleFile(
    reqId: String,
    bundleCode: String,
    zipFile: File,
    fileName: String,
  ): Pair<File, File?> {
    val unzipTmpDir =
      File(upgradeDir(bundleCode), "_unzip")
    val unzipDir = File(unzipTmpDir, reqId)
    if (!unzipDir.exists()) {
      unzipDir.mkdirs()
    }
    val file = unzipFile(unzipDir, zipFile, fileName)
    zipFile.delete()
    return Pair(unzipDir, file)
  }

  /**
   * Extracts every file of the resource archive into _unzip/res-<reqId>. The returned dir is the
   * parent of the last DEL.txt entry, or res-<reqId> itself when the archive has none.
   */
  private fun unzipBundleResFile(
    reqId: String,
    bundleCode: String,
    zipResFile: File,
  ): Pair<File, File> {
    val unzipDir =
      File(upgradeDir(bundleCode), "_unzip")
    val unzipResDir = File(unzipDir, "res-$reqId")
    val file = unzipDirFile(unzipResDir, zipResFile, "DEL.txt")
    zipResFile.delete()
    return Pair(unzipResDir, file)
  }

  private fun unzipFile(
    unzipDir: File,
    file: File,
    entryName: String,
  ): File? {
    var rst: File? = null
    // Entries that resolve outside unzipDir are skipped. Matching uses the whole entry name, so
    // a/full.bundle matches full.bundle and is written to unzipDir/a/full.bundle.
    ZipFile(file).use { zip ->
      val entries = zip.entries()
      while (entries.hasMoreElements()) {
        val entry = entries.nextElement()
        val entryFile = File(unzipDir, entry.name)
        if (!isSafeZipEntry(unzipDir, entryFile)) {
          continue
        }
        if (entry.name.endsWith(entryName)) {
          zip.getInputStream(entry).use {
            copyFileTo(entryFile, it)
          }
          rst = entryFile
          break
        }
      }
    }
    return rst
  }

  private fun unzipDirFile(
    unzipResDir: File,
    file: File,
    entryName: String,
  ): File {
    // Defaults to the unzip root when no entry ends in entryName.
    var rst: File = unzipResDir
    ZipFile(file).use { zip ->
      val entries = zip.entries()
      while (entries.hasMoreElements()) {
        val entry = entries.nextElement()
        if (entry.isDirectory) {
          continue
        }
        val entryFile = File(unzipResDir, entry.name)
        if (!isSafeZipEntry(unzipResDir, entryFile)) {
          continue
        }
        zip.getInputStream(entry).use {
          copyFileTo(entryFile, it)
        }
        if (entry.name.endsWith(entryName)) {
          rst = entryFile.parentFile
        }
      }
    }
    return rst
  }

  /**
   * Per-request dir _download/<reqId>; anything already left under that id is wiped first.
   */
  private fun getDownloadDir(reqId: String, bundleCode: String): File {
    val tmpDownloadDir =
      File(upgradeDir(bundleCode), "_download")
    val downloadDir = File(tmpDownloadDir, reqId)
    if (downloadDir.exists()) {
      downloadDir.deleteRecursively()
    }
    if (!downloadDir.exists()) {
      downloadDir.mkdirs()
    }
    return downloadDir
  }

  /**
   * True when an upgrade is flagged, even if its file is gone. Otherwise resolving a path may copy
   * asset bundles to disk.
   */
  fun bundleExists(bundleCode: String): Boolean {
    if (getUpgradeMeta(bundleCode).upgradeExists) {
      return true
    }
    return fetchJSBundlePath(bundleCode) != null
  }

  /**
   * Looks for the pending next file, then the current file, then the current file again after
   * registering asset bundles. Unlike fetchAndCleanJSBundlePath, it never promotes the pending
   * version.
   */
  private fun fetchJSBundlePath(bundleCode: String): String? {
    if (getUpgradeMeta(bundleCode).upgradeExists) {
      val upgradeJSBundlePath = getUpgradeJSBundlePath(bundleCode)
      if (upgradeJSBundlePath != null) {
        return upgradeJSBundlePath
      }
    }
    val curJSBundlePath = getCurrentJSBundlePath(bundleCode)
    if (curJSBundlePath != null) {
      return curJSBundlePath
    }
    registerBundlesFromAssetsToCurrent()
    return getCurrentJSBundlePath(bundleCode)
  }

  private fun registerBundlesFromAssetsToCurrent() {
    synchronized(registerAssetsBundlesLock) {
      doRegisterBundlesFromAssetsToCurrent()
    }
  }

  /**
   * A RuntimeException only stops the loop: the failing bundle and every bundle after it are
   * skipped, and the error is logged.
   */
  private fun doRegisterBundlesFromAssetsToCurrent() {
    try {
      // For each asset pair: installed 3/17 against assets 3/18 with nothing pending copies 3/18,
      // while installed 4/1 against 3/18 keeps 4/1. With nothing installed (0/0) the pair is
      // copied unless skipped below.
      for (stageBundle in fetchVersionBundleInfoFromAssets()) {
        val bundleCode = stageBundle.bundleCode
        val versionNum = getVersionNum(bundleCode)
        val buildNum = getBuildNum(bundleCode)
        // Copy when nothing is installed yet, or when the assets hold a newer build and no upgrade is pending.
        if (((versionNum <= 0) && (buildNum <= 0)) ||
          (!getUpgradeMeta(bundleCode).upgradeExists &&
            (versionNum <= stageBundle.versionNum) &&
            ((versionNum != stageBundle.versionNum) || (buildNum < stageBundle.buildNum)))
        ) {
          // In native dev mode the assets bundle code is never copied. This matches
          // doGetJSBundlePath, which returns null for that code.
          if (bundleCode == EnvUtil.assetsBundleCode() &&
            EnvUtil.nativeDevMode()
          ) {
            continue
          }
          doCopyBundleFromAssetsToCurrent(
            bundleCode,
            stageBundle.versionNum,
            stageBundle.buildNum,
            stageBundle.bundleCate,
            stageBundle.bundleAttr,
            stageBundle.bundleName,
            stageBundle.bundleResName,
          )
        }
      }
    } catch (e: RuntimeException) {
      SentryLogcatAdapter.e(
        "upgrade",
        "Catch Exception in copyBundleFromAssetsToCurrent: ",
        e,
      )
    }
  }

  private fun getBundleFileSha1(filePath: String): String {
    val file = File(filePath)
    return file.inputStream().use { sha1(it) }
  }

  // True only when the entry resolves inside the unzip directory.
  private fun isSafeZipEntry(
    unzipDir: File,
    entryFile: File,
  ): Boolean {
    // Canonical paths resolve .. and symlinks, so an entry such as ../x ends up outside and is
    // refused. The trailing separator also refuses the dir itself and any sibling whose name
    // starts with the same text.
    val unzipDirPath = unzipDir.canonicalPath
    val entryFilePath = entryFile.canonicalPath
    return entryFilePath.startsWith("$unzipDirPath${File.separator}")
  }

  /**
   * Blocking GET into writeDir/tempFileName. Any status above 299 throws, as does a body whose
   * size differs from a known Content-Length; an unknown length (-1) is not checked.
   */
  private fun downloadFile(
    writeDir: File,
    fileUrl: String,
    tempFileName: String,
  ): File {
    if (!writeDir.exists()) {
      writeDir.mkdirs()
    }
    val tempFile = File(writeDir, tempFileName)
    val client = okHttpClient
    val req =
      Request.Builder().url(fileUrl).build()
    client.newCall(req).execute().use { resp ->
      if (resp.code > 299) {
        val errorMsg = "Server return code ${resp.code}"
        throw IOException(errorMsg)
      }
      val body = resp.body
      if (body == null) {
        throw IOException("Response body is null")
      }
      val contentLength = body.contentLength()
      val source = body.source()
      // A leftover file with the same name is removed before writing.
      if (tempFile.exists()) {
        tempFile.delete()
      }
      var downloadedBytes = 0L
      var downloadedPercent = 0
      tempFile.sink()
        .buffer()
        .use { sink ->
          while (true) {
            // Reads up to 4 KiB straight into the sink's buffer. emitCompleteSegments writes full
            // segments to disk as it goes, and closing the sink writes the rest.
            val bytesRead = source.read(sink.buffer, 4 * 1024L)
            if (bytesRead == -1L) {
              break
            }
            downloadedBytes += bytesRead
            sink.emitCompleteSegments()
            val p1 = (
              (downloadedBytes.toDouble() * 100) /
                contentLength.toDouble() +
                0.5
              ).toInt()
            if (p1 > downloadedPercent) {
              downloadedPercent = p1
            }
          }
          if (contentLength >= 0 && downloadedBytes != contentLength) {
            throw IOException("Unexpected eof while reading downloaded update")
          }
        }
    }
    return tempFile
  }

  /**
   * Creates any missing parent dirs and overwrites toFile. The input stream is not closed here;
   * callers close it.
   */
  private fun copyFileTo(toFile: File, input: InputStream) {
    val toDir = toFile.parentFile
    if ((toDir != null) && !toDir.exists()) {
      toDir.mkdirs()
    }
    toFile.outputStream().use { input.copyTo(it) }
  }

  private fun copyFileTo(toFile: File, fromFile: File) {
    val toDir = toFile.parentFile
    if ((toDir != null) && !toDir.exists()) {
      toDir.mkdirs()
    }
    fromFile.copyTo(toFile, true)
  }

  /**
   * Copies the whole tree under originResFile into toResPath, keeping relative paths and
   * overwriting existing files.
   */
  private fun copyResTo(toResPath: String, originResFile: File) {
    val toResDir = File(toResPath)
    val originResPath = originResFile.absolutePath
    val originResMap = convertFileMap(originResPath)
    for (e in originResMap.entries) {
      val filePath = e.key
      val originFile = e.value
      copyFileTo(File(toResDir, filePath), originFile)
    }
  }

  /**
   * Returns the first file whose name ends with entryName. The set has no defined order, so with
   * several matches any one of them may come back.
   */
  private fun findFilePathAtDir(dir: File, entryName: String): File? {
    val files: Set<File> = dir.listFilesRecursively()
    for (file in files) {
      if (file.name.endsWith(entryName)) {
        return file
      }
    }
    return null
  }

  /**
   * Deletes the version dir that holds the bundle, resources included.
   */
  private fun deleteStandardBundleDir(bundleFile: File) {
    bundleFile.parentFile?.deleteRecursively()
  }

  private fun getFieldAccessible(
    clazz: Class<*>,
    fieldName: String,
  ): Field? {
    return ClassUtil.getFieldAccessible(clazz, fieldName)
  }

  /**
   * Streams the input in 16 KiB blocks, so large bundles are never held in memory whole. The
   * caller closes the input.
   */
  private fun sha1(
    input: InputStream,
  ): String {
    val digest = MessageDigest.getInstance("SHA-1")
    val buffer = ByteArray(16 * 1024)
    while (true) {
      val bytesRead =
        input.read(buffer, 0, buffer.size)
      if (bytesRead < 0) {
        break
      }
      digest.update(buffer, 0, bytesRead)
    }
    val sha1Bytes = digest.digest()
    return sha1Bytes.toHex()
  }

  /**
   * Two lowercase hex digits per byte: 0x0A gives 0a and 0xFF gives ff. The and 0xff drops the
   * sign of negative bytes.
   */
  private fun ByteArray.toHex(): String {
    val sb = StringBuilder()
    for (byteItem in this) {
      val hexItem =
        Integer.toHexString(byteItem.toInt() and 0xff)
      if (hexItem.length == 1) {
        sb.append("0" + hexItem)
      } else {
        sb.append(hexItem)
      }
    }
    return sb.toString()
  }

  /**
   * Returns files only, never dirs. A missing path or a plain file gives an empty set.
   */
  private fun File.listFilesRecursively(): Set<File> {
    val dir = this
    val result = hashSetOf<File>()
    if (dir.exists() && dir.isDirectory) {
      dir.listFiles()?.forEach { file ->
        if (file.isDirectory) {
          result.addAll(file.listFilesRecursively())
        } else {
          result.add(file)
        }
      }
    }
    return result
  }

  /**
   * Resolves the bundle for getLoadBundleCode and records the result against that code, even when
   * null comes back or the assets bundle was used instead.
   */
  fun getJSBundlePath(): String? {
    val loadCode = getLoadBundleCode()
    val path = doGetJSBundlePath(loadCode)
    if (path != null) {
      HostingContext.context.markBundlePathLoaded(loadCode, true)
    } else {
      HostingContext.context.markBundlePathLoaded(loadCode, false)
    }
    return path
  }

  /**
   * Marks the bundle loaded only when a path is found; a null result leaves the record unchanged.
   */
  fun fetchLastJSBundlePath(bundleCode: String): String? {
    val path = fetchJSBundlePath(bundleCode)
    if (path != null) {
      HostingContext.context.markBundlePathLoaded(bundleCode, true)
    }
    return path
  }

  /**
   * Has side effects. A pending upgrade whose file exists is promoted to current before its path
   * is returned. If no bundle can be found at all, every version record for the code is wiped.
   * Calling it just to peek therefore changes state.
   */
  fun fetchAndCleanJSBundlePath(bundleCode: String): String? {
    if (getUpgradeMeta(bundleCode).upgradeExists) {
      val upgradeJSBundlePath = getUpgradeJSBundlePath(bundleCode)
      if (upgradeJSBundlePath != null) {
        finishUpgradeForLoadNewVersion(bundleCode)
        return upgradeJSBundlePath
      }
    }
    val curJSBundlePath = fetchJSBundlePath(bundleCode)
    if (curJSBundlePath != null) {
      return curJSBundlePath
    }
    cleanUpgradeVersion(bundleCode)
    return null
  }

  /**
   * Returns null outside hosting mode and for the assets code in native dev mode. Otherwise it
   * checks rollback and tries the requested code. Failing that, it tries the assets bundle code
   * and switches HostingContext to it when that code has a bundle.
   */
  private fun doGetJSBundlePath(bundleCode: String): String? {
    if (!HostingContext.context.isHostingMode()) {
      return null
    }
    if (bundleCode == EnvUtil.assetsBundleCode() &&
      EnvUtil.nativeDevMode()
    ) {
      return null
    }
    maybeRollbackUpgrade(bundleCode)
    val reqCodePath = fetchAndCleanJSBundlePath(bundleCode)
    if (reqCodePath != null) {
      SentryLogcatAdapter.w(
        "upgrade",
        "getJSBundlePath, " +
          "bundleCode: $bundleCode, " +
          "jsPath: $reqCodePath",
      )
      return reqCodePath
    }
    val assetsCode = EnvUtil.assetsBundleCode()
    maybeRollbackUpgrade(assetsCode)
    val assetsPath = fetchAndCleanJSBundlePath(assetsCode)
    if (assetsPath != null) {
      (HostingContext.context as HostingContext).switchBundleCode(assetsCode)
    }
    SentryLogcatAdapter.w(
      "upgrade",
      "getJSBundlePath, " +
        "assetsBundleCode: $assetsCode, " +
        "jsPath: $assetsPath",
    )
    return assetsPath
  }

  fun fileExists(filePath: String): Boolean {
    val file = File(filePath)
    return file.exists()
  }

  /**
   * Runs on the download dispatcher. Any failure, including a missing JS entry, resolves null
   * rather than rejecting.
   */
  fun downloadBundleFile(
    bundleCode: String,
    fileUrl: String,
    fileName: String,
    fileResUrl: String,
    promise: Promise,
  ) {
    DispatcherTaskScope.download().launch {
      try {
        val rst =
          downloadBundleFile(
            bundleCode, fileUrl, fileName, fileResUrl,
          )
        if (rst == null) {
          promise.resolve(null)
        } else {
          promise.resolve(rst)
        }
      } catch (err: Exception) {
        SentryLogcatAdapter.e(
          "upgrade",
          "Catch Exception in downloadBundleFile: ",
          err,
        )
        promise.resolve(null)
      }
    }
  }

  /**
   * Both archives go into one _download/<reqId> dir as bundleTemp.zip and bundleResTemp.zip and
   * are then extracted. The returned map has the keys that cleanBundleDir and doMarkUpgradeMeta
   * read. Returns null when the JS archive has no entry ending in fileName.
   */
  private fun downloadBundleFile(
    bundleCode: String,
    fileUrl: String,
    fileName: String,
    fileResUrl: String,
  ): WritableNativeMap? {
    val reqId = UUID.randomUUID().toString()
    val tmpDownloadDir = getDownloadDir(reqId, bundleCode)
    val bundleTempFile = downloadFile(
      writeDir = tmpDownloadDir,
      fileUrl = fileUrl,
      tempFileName = "bundleTemp.zip",
    )
    val bundleResTempFile = downloadFile(
      writeDir = tmpDownloadDir,
      fileUrl = fileResUrl,
      tempFileName = "bundleResTemp.zip",
    )
    val (unzipDir, bundleFile) =
      unzipBundleFile(reqId, bundleCode, bundleTempFile, fileName)
    val (unzipResDir, resFile) =
      unzipBundleResFile(reqId, bundleCode, bundleResTempFile)

    if (bundleFile == null) {
      return null
    }

    return WritableNativeMap().apply {
      putString("bundlePath", bundleFile.absolutePath)
      putString("resPath", resFile.absolutePath)
      putString("downloadDir", tmpDownloadDir.absolutePath)
      putString("unzipDir", unzipDir.absolutePath)
      putString("unzipResDir", unzipResDir.absolutePath)
    }
  }

  fun fetchBundleFileFromAssets(
    bundleCode: String,
    versionNum: Int,
    buildNum: Int,
    promise: Promise,
  ) {
    DispatcherTaskScope.download().launch {
      try {
        val rst = doFetchBundleFileFromAssets(
          bundleCode, versionNum, buildNum,
        )
        if (rst == null) {
          promise.resolve(null)
        } else {
          promise.resolve(rst)
        }
      } catch (err: Exception) {
        SentryLogcatAdapter.e(
          "upgrade",
          "Catch Exception in fetchBundleFileFromAssets: ",
          err,
        )
        promise.resolve(null)
      }
    }
  }

  /**
   * Runs on DispatcherTaskScope.single(). The finally block deletes every temporary path in
   * bundleFile, whether the install succeeded or not.
   */
  fun markUpgradeMeta(
    bundleCode: String,
    updateOptions: UpdateOptions,
    bundleFile: ReadableMap,
    promise: Promise,
  ) {
    DispatcherTaskScope.single().launch {
      try {
        val markOk =
          doMarkUpgradeMeta(
            bundleCode, updateOptions, bundleFile,
          )
        promise.resolve(markOk)
      } catch (e: Exception) {
        SentryLogcatAdapter.e(
          "upgrade",
          "Catch Exception in doMarkUpgradeMeta: ",
          e,
        )
        promise.resolve(false)
      } finally {
        cleanBundleDir(bundleFile)
      }
    }
  }

  /**
   * Installs an extracted bundle as the pending next version. Returns false when bundlePath or
   * resPath is missing, when a given fullBundleDigest differs from the file's SHA-1, or when the
   * target is already the current version. The current records are untouched until a later
   * promotion.
   */
  private fun doMarkUpgradeMeta(
    bundleCode: String,
    updateOptions: UpdateOptions,
    bundleFile: ReadableMap,
  ): Boolean {
    val bundlePath =
      bundleFile.getString("bundlePath")
        ?: return false
    val bundleFilePath = File(bundlePath).absolutePath
    val bundleFileDigest = getBundleFileSha1(bundleFilePath)
    if ((updateOptions.fullBundleDigest != null) &&
      (updateOptions.fullBundleDigest != bundleFileDigest)
    ) {
      return false
    }

    val toVersion = versionFor(
      updateOptions.toVersionNum, updateOptions.toBuildNum,
    )
    if (getCurrentVersionName(bundleCode) == toVersion) {
      return false
    }

    val nextFile =
      File(upgradeDir(bundleCode), jsBundleName(toVersion))
    val resPath =
      bundleFile.getString("resPath")
        ?: return false
    val unzipBundleResDir = File(resPath)
    // Resources are copied into the target version dir before the JS file is written. The
    // extracted sources are deleted as each is consumed.
    copyResTo(bundleResPath(nextFile), unzipBundleResDir)
    unzipBundleResDir.deleteRecursively()
    nextFile.delete()
    copyFileTo(nextFile, File(bundleFilePath))
    File(bundleFilePath).delete()

    // upgradeExists is set in the same edit as the next* keys, so the flag and the version data
    // are stored together.
    getPrefs(bundleCode)
      .edit {
        putInt("nextVersion", updateOptions.toVersionNum)
        putInt("nextBuild", updateOptions.toBuildNum)
        putString(
          "nextBundleCate",
          updateOptions.toBundleCate,
        )
        putString(
          "nextBundleAttr",
          updateOptions.toBundleAttr,
        )
        putString(
          "nextDeployNote",
          updateOptions.toDeployNote,
        )
        putInt(
          "nextMustUpdate",
          updateOptions.toMustUpdate,
        )
        putInt("nextUpgradeRemindDelay", 0)
        putBoolean("upgradeExists", true)
      }
    return true
  }

  /**
   * Returns null while an upgrade is already pending; otherwise the paths come from
   * doFetchUpdateDiffMeta.
   */
  fun fetchUpdateDiffMeta(
    bundleCode: String,
    updateOptions: UpdateOptions,
  ): DiffMeta? {
    if (getUpgradeMeta(bundleCode).upgradeExists) {
      return null
    }
    return doFetchUpdateDiffMeta(bundleCode, updateOptions)
  }

  /**
   * Installs files directly as current, with no pending or rollback step. The bundle and resources
   * are moved into the version dir, every version record is wiped, and then current* is set. For
   * example, version 3, build 17 lands at <code>/42-3-17/index.bundle.
   */
  fun registerFileToCurrentVersion(
    bundleCode: String,
    bundleFile: File,
    resFile: File,
    versionNum: Int,
    buildNum: Int,
    bundleCate: BundleSwapManager.BundleCate,
    bundleAttr: String = "",
  ) {
    val versionName = versionFor(versionNum, buildNum)
    val nextFile =
      File(upgradeDir(bundleCode), jsBundleName(versionName))
    copyFileTo(nextFile, bundleFile)
    bundleFile.delete()
    copyResTo(bundleResPath(nextFile), resFile)
    resFile.deleteRecursively()

    cleanUpgradeVersion(bundleCode)
    getPrefs(bundleCode).edit {
      putInt("currentVersion", versionNum)
      putInt("currentBuild", buildNum)
      putString("currentBundleCate", bundleCate.code)
      putString("currentBundleAttr", bundleAttr)
    }
  }

  /**
   * doLoadUpgrade runs on the reload dispatcher. Both outcomes, including a thrown exception, are
   * posted to the main looper, so callers receive them on the main thread.
   */
  fun loadUpgrade(
    bundleCode: String,
    callback: () -> Unit,
    fallback: () -> Unit,
  ) {
    val handler = Handler(
      Looper.getMainLooper(),
    )
    DispatcherTaskScope.reload().launch {
      try {
        doLoadUpgrade(
          bundleCode,
          callback = {
            handler.post { callback() }
          },
          fallback = {
            handler.post { fallback() }
          },
        )
      } catch (e: Exception) {
        SentryLogcatAdapter.e(
          "upgrade",
          "Catch Exception in doLoadUpgrade: ",
          e,
        )
        handler.post { fallback() }
      }
    }
  }

  /**
   * Legacy mode reloads the whole runtime for the current bundle code. Swap mode uses
   * HostingContext.lastNotMiniBundleCode().
   */
  fun getLoadBundleCode(): String {
    if (isLegacyBundleLoad) {
      return HostingContext.context.currentBundleCode()
    }
    return HostingContext.context.lastNotMiniBundleCode()
  }

  fun isLegacyMode(): Boolean {
    return isLegacyBundleLoad
  }

  fun getAssetJSBundleSha1(): String {
    return assetBundleSha1
  }

  /**
   * The assets code with no installed version (0) reports the packaged asset's hash. Other codes
   * without a current file report null_sha1.
   */
  fun getCurrentJSBundleSha1(bundleCode: String): String {
    if ((getVersionNum(bundleCode) == 0) &&
      (EnvUtil.assetsBundleCode() == bundleCode)
    ) {
      return getAssetJSBundleSha1()
    }
    val currentBundleFile = getCurrentJSBundleFile(bundleCode)
    if (currentBundleFile.exists()) {
      return currentBundleFile.inputStream().use { sha1(it) }
    }
    if (EnvUtil.assetsBundleCode() == bundleCode) {
      return getAssetJSBundleSha1()
    }
    return "null_sha1"
  }

  /**
   * Parses the current version name: 42-3-17 gives 3. Returns 0 when the current file is missing,
   * even if prefs hold a version.
   */
  fun getVersionNum(bundleCode: String): Int {
    val currentVersion = getCurrentVersionName(bundleCode)
    val curBundlePath = getCurrentJSBundlePath(bundleCode)
    if (curBundlePath == null) {
      return 0
    }
    val versionNum = currentVersion.split("-")[1].toInt()
    return versionNum
  }

  /**
   * Same parse at index 2: 42-3-17 gives 17.
   */
  fun getBuildNum(bundleCode: String): Int {
    val currentVersion = getCurrentVersionName(bundleCode)
    val curBundlePath = getCurrentJSBundlePath(bundleCode)
    if (curBundlePath == null) {
      return 0
    }
    val buildNum = currentVersion.split("-")[2].toInt()
    return buildNum
  }

  /**
   * A missing category reads as N here, while the next and previous categories default to P
   * elsewhere.
   */
  fun getBundleCate(bundleCode: String): BundleSwapManager.BundleCate {
    val prefs = getPrefs(bundleCode)
    val raw = prefs.getString(
      "currentBundleCate",
      BundleSwapManager.BundleCate.N.code,
    ) ?: BundleSwapManager.BundleCate.N.code
    return BundleSwapManager.BundleCate.fromCode(raw)
  }

  fun getBundleAttr(bundleCode: String): String {
    val prefs = getPrefs(bundleCode)
    return prefs.getString("currentBundleAttr", "") ?: ""
  }

  /**
   * Reports the pending next version and the last successful switch. Unrecorded values default to
   * 0, empty or P.
   */
  fun getUpgradeMeta(bundleCode: String): UpgradeMeta {
    val prefs = getPrefs(bundleCode)
    val upgradeExists = prefs.getBoolean("upgradeExists", false)
    val mustUpdate = prefs.getInt("nextMustUpdate", 0) > 0
    val deployNote = prefs.getString("nextDeployNote", "")
    val upgradeRemindDelay =
      prefs.getInt("nextUpgradeRemindDelay", 0)
    val version = prefs.getInt("nextVersion", 0)
    val build = prefs.getInt("nextBuild", 0)
    val bundleCate = prefs.getString(
      "nextBundleCate",
      BundleSwapManager.BundleCate.P.code,
    )
    val bundleAttr = prefs.getString("nextBundleAttr", "")
    val lastSwitchedVersion =
      prefs.getInt("lastSwitchedVersion", 0)
    val lastSwitchedBuild =
      prefs.getInt("lastSwitchedBuild", 0)
    val lastSwitchedAt =
      prefs.getLong("lastSwitchedAt", 0L)
    return UpgradeMeta(
      upgradeExists = upgradeExists,
      mustUpdate = mustUpdate,
      deployNote = deployNote,
      remindDelay = upgradeRemindDelay,
      nextVersionNum = version,
      nextBuildNum = build,
      nextBundleCate = bundleCate,
      nextBundleAttr = bundleAttr,
      lastSwitchedVersion = lastSwitchedVersion,
      lastSwitchedBuild = lastSwitchedBuild,
      lastSwitchedAt = lastSwitchedAt,
    )
  }

  /**
   * Version and build arrive as doubles and are truncated, so 3.0 and 17.0 are compared as
   * <appVersionCode>-3-17.
   */
  fun isInvalidVersion(
    bundleCode: String,
    versionNum: Double,
    buildNum: Double,
  ): Boolean {
    val prefs = getPrefs(bundleCode)
    val invalidVersion = prefs.getString("invalidVersion", null)
    if (invalidVersion == null) {
      return false
    }
    // A rolled-back version is only reported invalid for ten minutes.
    val createdAt = prefs.getLong("invalidVersionCreatedAt", 0L)
    if ((createdAt <= 0) ||
      ((System.currentTimeMillis() - createdAt) >= 600_000)
    ) {
      return false
    }
    return invalidVersion == versionFor(
      versionNum.toInt(), buildNum.toInt(),
    )
  }

  fun markEndUpgrade(bundleCode: String) {
    DispatcherTaskScope.single().launch {
      try {
        doMarkEndUpgrade(bundleCode)
      } catch (e: Exception) {
        SentryLogcatAdapter.e(
          "upgrade",
          "Catch Exception in doMarkEndUpgrade: ",
          e,
        )
      }
    }
  }

  /**
   * Confirms a promoted version. It disarms rollback and drops the invalid mark, previous*, and
   * the pending note, must-update flag and remind delay, but keeps the next version, build and
   * upgradeExists. Then, on the download dispatcher, it deletes every entry in the code's dir
   * except the current version dir, the next version dir (when nextVersion is above 0) and the
   * three work dirs.
   */
  private fun doMarkEndUpgrade(bundleCode: String) {
    val prefs = getPrefs(bundleCode)
    prefs.edit {
      remove("willRollbackVersion")
      remove("rollbackAttempts")
      remove("invalidVersion")
      remove("invalidVersionCreatedAt")
      remove("previousVersion")
      remove("previousBuild")
      remove("previousBundleCate")
      remove("previousBundleAttr")
      remove("nextDeployNote")
      remove("nextMustUpdate")
      remove("nextUpgradeRemindDelay")
    }
    promotedInProcess.remove(bundleCode)
    val bundleDir = upgradeDir(bundleCode)
    DispatcherTaskScope.download().launch {
      try {
        // Names are read inside the coroutine, so a version that becomes current or next before it
        // runs is kept.
        val currentName = getCurrentVersionName(bundleCode)
        val nextVersion = prefs.getInt("nextVersion", 0)
        val nextBuild = prefs.getInt("nextBuild", 0)
        val nextName = if (nextVersion > 0) {
          versionFor(nextVersion, nextBuild)
        } else {
          null
        }
        val files = bundleDir.listFiles()
        files
          ?.filter { file ->
            file.name != currentName &&
              file.name != DIR_DOWNLOAD &&
              file.name != DIR_UNZIP &&
              file.name != DIR_PATCHED &&
              (nextName == null || file.name != nextName)
          }
          ?.forEach { staleFile ->
            staleFile.deleteRecursively()
          }
      } catch (e: Exception) {
        SentryLogcatAdapter.e(
          "upgrade",
          "Catch Exception in " +
            "markEndUpgrade file cleanup: ",
          e,
        )
      }
    }
  }

  /**
   * Unlike the other Promise methods, this one rejects with the error; success resolves an empty
   * string.
   */
  fun hdiffPatchRes(
    originResPath: String,
    diffResInputPath: String,
    outResPath: String,
    promise: Promise,
  ) {
    DispatcherTaskScope.download().launch {
      try {
        doHdiffPatchRes(
          originResPath, diffResInputPath, outResPath,
        )
        promise.resolve("")
      } catch (err: Exception) {
        SentryLogcatAdapter.e(
          "upgrade",
          "Catch Exception in doHdiffPatchRes: ",
          err,
        )
        promise.reject(err)
      }
    }
  }

  /**
   * Checks rollback for the bundle about to load before the host exists, so the delegate's
   * jsBundleLoader already sees the restored records.
   */
  fun createReactHost(
    context: Context,
    reactPackages: List<ReactPackage>,
    useDevSupport: Boolean,
  ): ReactHost {
    maybeRollbackUpgrade(getLoadBundleCode())
    val app = context.applicationContext
    val delegate =
      UpgradeReactHostDelegate(reactPackages, this, app)
    val componentFactory = ComponentFactory()
    DefaultComponentsRegistry.register(componentFactory)
    return ReactHostImpl(
      context = app,
      reactHostDelegate = delegate,
      componentFactory = componentFactory,
      allowPackagerServerAccess = true,
      useDevSupport = useDevSupport,
    ) as ReactHost
  }
}
