/*
 * Declares the JavaScript-facing contract of a module named "NativeUpgradeModule" that handles
 * bundles identified by a bundleCode. It covers reading code, version and build numbers,
 * downloading, patching and hashing bundle files, recording upgrade metadata, and loading,
 * preloading, swapping and closing bundles, plus the mini bundle's loading state, header and edge
 * swipe. Calls marked blocking-synchronous return values directly, and the rest resolve a Promise
 * or return nothing. getConstants forwards the subclass's map and, in debug or internal builds,
 * requires exactly BUNDLE_CODE, BUNDLE_BUILD_NUM and BUNDLE_VERSION_NUM.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeUpgradeModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeUpgradeModule";

  public NativeUpgradeModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  @DoNotStrip
  @Override
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    // An extra key such as "BUNDLE_NAME" fails the first check with the undeclared message. A map
    // holding only BUNDLE_CODE passes that check and fails the second, which reports
    // BUNDLE_BUILD_NUM and BUNDLE_VERSION_NUM as unfilled in no fixed order, since the set is a
    // HashSet.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      final String CONSTANTS_ERROR =
          "Native Module Flow doesn't declare constants: ";
      final Set<String> obligatoryFlowConstants = new HashSet<>(
          Arrays.asList("BUNDLE_CODE", "BUNDLE_BUILD_NUM", "BUNDLE_VERSION_NUM"));
      final Set<String> optionalFlowConstants = new HashSet<>();
      final Set<String> undeclaredConstants = new HashSet<>(constants.keySet());
      undeclaredConstants.removeAll(obligatoryFlowConstants);
      undeclaredConstants.removeAll(optionalFlowConstants);
      if (!undeclaredConstants.isEmpty()) {
        throw new IllegalStateException(
            String.format(CONSTANTS_ERROR + "%s", undeclaredConstants));
      }
      final String REQUIRED_ERROR =
          "Native Module doesn't fill in constants: ";
      obligatoryFlowConstants.removeAll(constants.keySet());
      if (!obligatoryFlowConstants.isEmpty()) {
        throw new IllegalStateException(
            String.format(REQUIRED_ERROR + "%s", obligatoryFlowConstants));
      }
    }
    return constants;
  }

  protected abstract Map<String, Object> getTypedExportedConstants();

  /**
   * This call and the other blocking synchronous ones, including swapToNextNonMiniOnBack and
   * destroyMiniIfShowing, hold the calling JavaScript thread until they return, so any slow work
   * inside them delays the caller by the same amount.
   */
  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isCurrentMiniBundle();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String preBundleCode();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String currentBundleCode();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String assetsBundleCode();

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String runningBundleCode();

  /**
   * This returns void with no Promise, so JavaScript gets no completion signal and no error from
   * it. The same holds for broadcastBundleEvent, setMiniEdgeSwipeEnabled and configureMiniHeader.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void stopMiniLoading();

  /**
   * first and second, like versionNum and buildNum in other calls, arrive as double because
   * JavaScript numbers cross the bridge as doubles. An implementation that compares them with
   * integer fields has to convert them first.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void registerFileToCurrentVersion(String bundleCode, String name, String path, double first, double second, String extra, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void fetchUpdateDiffMeta(String bundleCode, ReadableMap options, Promise promise);

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean swapToNextNonMiniOnBack();

  @DoNotStrip
  @ReactMethod
  public abstract void isInvalidVersion(String bundleCode, double versionNum, double buildNum, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getBundleCate(String bundleCode, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void downloadBundleFile(String bundleCode, String url, String path, String hash, Promise promise);

  /**
   * The patch result arrives only through the Promise, so a caller has to wait for it to resolve
   * before it reads the file at outPath.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void hdiffPatchRes(String oldPath, String diffPath, String outPath, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void markEndUpgrade(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void fetchBundleFileFromAssets(String bundleCode, double versionNum, double buildNum, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getTopBundleCate(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void bundleExists(String bundleCode, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getBundleAttr(String bundleCode, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getUpgradeMeta(String bundleCode, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void preloadBundle(String bundleCode, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void markUpgradeMeta(String bundleCode, ReadableMap meta, ReadableMap extra, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void loadUpgrade(String bundleCode, Promise promise);

  /**
   * This declares FileNotFoundException, so an implementation may throw it instead of rejecting
   * the Promise. It is the only method in this class with a throws clause.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void currentJSBundleSha1(String bundleCode, Promise promise) throws FileNotFoundException;

  @DoNotStrip
  @ReactMethod
  public abstract void loadSwapBundle(String bundleCode, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getBuildNum(String bundleCode, Promise promise);

  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean destroyMiniIfShowing();

  @DoNotStrip
  @ReactMethod
  public abstract void closeTopBundle(String bundleCode, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getVersionNum(String bundleCode, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void broadcastBundleEvent(String eventName, ReadableMap params);

  @DoNotStrip
  @ReactMethod
  public abstract void fileExists(String path, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void assetJSBundleSha1(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void setMiniEdgeSwipeEnabled(boolean enabled);

  @DoNotStrip
  @ReactMethod
  public abstract void configureMiniHeader(String title, String color, boolean visible);
}
