/*
 * Declares the abstract React Native spec NativeHPatchModule with one call that takes three file
 * paths, named old, diff and new, and answers through a Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeHPatchModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeHPatchModule";

  public NativeHPatchModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The three paths pass through the bridge as plain strings; nothing in this spec checks that
   * they exist or differ.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void hdiffPatch(String oldPath, String diffPath, String newPath, Promise promise);
}
