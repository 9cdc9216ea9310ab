/*
 * Declares the abstract React Native spec NativeAudioRecorderManagerModule for preparing,
 * starting, pausing, resuming and stopping recordings and for checking or requesting
 * authorization. Each of these calls answers through a Promise. getConstants wraps the subclass
 * map from getTypedExportedConstants. In debug or internal builds, any exported key outside the
 * declared set throws an IllegalStateException before JavaScript sees the map.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeAudioRecorderManagerModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeAudioRecorderManagerModule";

  public NativeAudioRecorderManagerModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  // In debug builds, checks the exported constants against the declared obligatory and optional keys
  @DoNotStrip @Override public final Map<String, Object> getConstants() {
    // The subclass map is fetched once and returned as is; the checks below work on copied sets,
    // so they never change what JavaScript receives.
    final Map<String, Object> constants = getTypedExportedConstants();
    // The key checks below run only when ReactBuildConfig.DEBUG or
    // ReactBuildConfig.IS_INTERNAL_BUILD is true; otherwise the map is returned unchecked.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      // No key is obligatory here, so the later "doesn't fill in constants" check can never throw
      // for this module; each of the ten directory-path keys may be left out.
      Set<String> obligatoryFlowConstants = new HashSet<>();
      HashSet<String> optionalFlowConstants = new HashSet<>(Arrays.asList("CachesDirectoryPath",
      "DocumentDirectoryPath",
      "DownloadsDirectoryPath",
      "LibraryDirectoryPath",
      "MainBundlePath",
      "MusicDirectoryPath",
      "NSCachesDirectoryPath",
      "NSDocumentDirectoryPath",
      "NSLibraryDirectoryPath",
      "PicturesDirectoryPath"));
      // Copying the key set keeps removeAll from touching the subclass map. For example, exporting
      // DocumentDirectoryPath and TempPath leaves {TempPath} after both removals, and the check
      // below throws naming it.
      Set<String> constantsExportedByNativeButNotSpeccedInJs = new HashSet<>(constants.keySet());
      constantsExportedByNativeButNotSpeccedInJs.removeAll(obligatoryFlowConstants);
      constantsExportedByNativeButNotSpeccedInJs.removeAll(optionalFlowConstants);
     if (!constantsExportedByNativeButNotSpeccedInJs.isEmpty()) {
       throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", constantsExportedByNativeButNotSpeccedInJs));
     }
     // Removing the exported keys leaves only required keys the subclass failed to supply; the set
     // starts empty here, so it stays empty.
     obligatoryFlowConstants.removeAll(constants.keySet());
     if (!obligatoryFlowConstants.isEmpty()) {
       throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", obligatoryFlowConstants));
     }
    }
    return constants;
  }

  /**
   * Supplies the map getConstants returns. In debug or internal builds its keys must all come from
   * the ten optional names, and a null map would throw NullPointerException at keySet.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  /**
   * This is the only recording call that takes arguments besides the promise: a target path string
   * and a settings object from JavaScript.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void prepareRecordingAtPath(String recordingPath, ReadableMap recordingSettings, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void startRecording(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void requestAuthorization(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void pauseRecording(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void stopRecording(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void resumeRecording(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void checkAuthorizationStatus(Promise promise);
}
