package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import s2.a_2;

/**
 * Contract for bundle upgrades. It mixes synchronous methods that return values directly,
 * Promise-based methods, and void methods that report nothing back.
 */
public abstract class NativeUpgradeModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeUpgradeModule";

  public NativeUpgradeModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  @a_2
  @Override
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    if (y2.a_2.b || y2.a_2.c) {
      final String CONSTANTS_ERROR =
          "Native Module Flow doesn't declare constants: ";
      // Exactly these three keys are accepted. An extra key or a missing one throws
      // IllegalStateException while the check is on.
      final Set<String> obligatoryFlowConstants = new HashSet<>(
          Arrays.asList("BUNDLE_CODE", "BUNDLE_BUILD_NUM", "BUNDLE_VERSION_NUM"));
      final Set<String> optionalFlowConstants = new HashSet<>();
      // The extra-key check comes first, so a map with both faults reports only the extra keys.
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
   * Synchronous methods make the JavaScript caller wait for the return value, so keep their work
   * short.
   */
  @a_2
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean isCurrentMiniBundle();

  @a_2
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String preBundleCode();

  @a_2
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String currentBundleCode();

  @a_2
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String assetsBundleCode();

  @a_2
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String runningBundleCode();

  /**
   * There is no Promise and the return type is void, so the caller gets neither a result nor an
   * error back.
   */
  @a_2
  @ReactMethod
  public abstract void stopMiniLoading();

  /**
   * first and second are JavaScript numbers and so arrive as double. Convert them with care where
   * a whole number is expected.
   */
  @a_2
  @ReactMethod
  public abstract void registerFileToCurrentVersion(String bundleCode, String name, String path, double first, double second, String extra, Promise promise);

  @a_2
  @ReactMethod
  public abstract void fetchUpdateDiffMeta(String bundleCode, ReadableMap options, Promise promise);

  @a_2
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean swapToNextNonMiniOnBack();

  /**
   * versionNum and buildNum arrive as double, so integral values above 2^53 lose precision.
   */
  @a_2
  @ReactMethod
  public abstract void isInvalidVersion(String bundleCode, double versionNum, double buildNum, Promise promise);

  @a_2
  @ReactMethod
  public abstract void getBundleCate(String bundleCode, Promise promise);

  @a_2
  @ReactMethod
  public abstract void downloadBundleFile(String bundleCode, String url, String path, String hash, Promise promise);

  @a_2
  @ReactMethod
  public abstract void hdiffPatchRes(String oldPath, String diffPath, String outPath, Promise promise);

  @a_2
  @ReactMethod
  public abstract void markEndUpgrade(Promise promise);

  @a_2
  @ReactMethod
  public abstract void fetchBundleFileFromAssets(String bundleCode, double versionNum, double buildNum, Promise promise);

  @a_2
  @ReactMethod
  public abstract void getTopBundleCate(Promise promise);

  @a_2
  @ReactMethod
  public abstract void bundleExists(String bundleCode, Promise promise);

  @a_2
  @ReactMethod
  public abstract void getBundleAttr(String bundleCode, Promise promise);

  @a_2
  @ReactMethod
  public abstract void getUpgradeMeta(String bundleCode, Promise promise);

  @a_2
  @ReactMethod
  public abstract void preloadBundle(String bundleCode, Promise promise);

  @a_2
  @ReactMethod
  public abstract void markUpgradeMeta(String bundleCode, ReadableMap meta, ReadableMap extra, Promise promise);

  @a_2
  @ReactMethod
  public abstract void loadUpgrade(String bundleCode, Promise promise);

  /**
   * Declares the checked FileNotFoundException, so an implementation may throw it rather than
   * reject the promise.
   */
  @a_2
  @ReactMethod
  public abstract void currentJSBundleSha1(String bundleCode, Promise promise) throws FileNotFoundException;

  @a_2
  @ReactMethod
  public abstract void loadSwapBundle(String bundleCode, Promise promise);

  @a_2
  @ReactMethod
  public abstract void getBuildNum(String bundleCode, Promise promise);

  @a_2
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract boolean destroyMiniIfShowing();

  @a_2
  @ReactMethod
  public abstract void closeTopBundle(String bundleCode, Promise promise);

  @a_2
  @ReactMethod
  public abstract void getVersionNum(String bundleCode, Promise promise);

  /**
   * There is no Promise, so a failure while broadcasting is not reported to the caller.
   */
  @a_2
  @ReactMethod
  public abstract void broadcastBundleEvent(String eventName, ReadableMap params);

  @a_2
  @ReactMethod
  public abstract void fileExists(String path, Promise promise);

  @a_2
  @ReactMethod
  public abstract void assetJSBundleSha1(Promise promise);

  @a_2
  @ReactMethod
  public abstract void setMiniEdgeSwipeEnabled(boolean enabled);

  @a_2
  @ReactMethod
  public abstract void configureMiniHeader(String title, String color, boolean visible);
}
