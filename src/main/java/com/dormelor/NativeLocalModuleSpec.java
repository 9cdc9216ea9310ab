/*
 * Declares the abstract React Native module spec registered as NativeLocalModule, leaving one
 * promise-based init call for a subclass to implement.
 */
package com.dormelor;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeLocalModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this string, so JavaScript must look the module up by exactly this name.
   */
  public static final String NAME = "NativeLocalModule";

  public NativeLocalModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void init(Promise promise);
}
