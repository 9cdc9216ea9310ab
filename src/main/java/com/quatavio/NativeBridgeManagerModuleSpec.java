/*
 * Declares the abstract React Native spec NativeBridgeManagerModule for app-level details and
 * controls: device and network identifiers, flavor, settings, restart and exit. getConstants
 * validates the subclass map from getTypedExportedConstants in debug or internal builds.
 * getSystemInfo returns its map synchronously, while every other call answers through a Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeBridgeManagerModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeBridgeManagerModule";

  public NativeBridgeManagerModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  // In debug builds, checks the exported constants against the declared obligatory and optional keys
  @DoNotStrip @Override public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      // All eight keys are obligatory and none are optional, so in debug or internal builds the
      // exported keys must match this set exactly. A missing TERMINAL_CODE throws "doesn't fill in
      // constants: [TERMINAL_CODE]", and any extra key throws from the first check.
      Set<String> obligatoryFlowConstants = new HashSet<>(Arrays.asList("ASSETS_BUNDLE_CODE",
      "DEBUG_MODE",
      "ENV_API_URL",
      "FLAVOR_ENV",
      "HOSTING_MODE",
      "NATIVE_DEV_MODE",
      "NATIVE_SIGNATURE",
      "TERMINAL_CODE"));
      HashSet<String> optionalFlowConstants = new HashSet<>();
      // A copy of the exported keys; whatever survives both removals is a key the subclass exports
      // but the spec never declared.
      Set<String> constantsExportedByNativeButNotSpeccedInJs = new HashSet<>(constants.keySet());
      constantsExportedByNativeButNotSpeccedInJs.removeAll(obligatoryFlowConstants);
      constantsExportedByNativeButNotSpeccedInJs.removeAll(optionalFlowConstants);
     if (!constantsExportedByNativeButNotSpeccedInJs.isEmpty()) {
       throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", constantsExportedByNativeButNotSpeccedInJs));
     }
     // This mutates the obligatory set, but that set is a local built afresh on each getConstants
     // call, so a repeat call starts again from all eight names.
     obligatoryFlowConstants.removeAll(constants.keySet());
     if (!obligatoryFlowConstants.isEmpty()) {
       throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", obligatoryFlowConstants));
     }
    }
    return constants;
  }

  protected abstract Map<String, Object> getTypedExportedConstants();

  /**
   * Marked blocking synchronous, so the JavaScript caller waits for this method and receives the
   * WritableMap directly instead of a promise; slow work here stalls the JavaScript thread.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  public abstract WritableMap getSystemInfo();

  @ReactMethod
  @DoNotStrip
  public abstract void rnloaded(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getDeviceId(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getIp(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getMac(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getFlavorEnv(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void openSettings(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void restartAPP(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void exitApp(Promise promise);
}
