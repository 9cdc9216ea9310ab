/*
 * Declares a module named "NativeVersionUpdateModule" with four calls. Only getVersionState
 * answers through a Promise, and the others return nothing to JavaScript.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeVersionUpdateModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeVersionUpdateModule";

  public NativeVersionUpdateModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  /**
   * updateLatest and cancelUpdate return void with no Promise, so JavaScript cannot learn from
   * these calls whether an update started or stopped. Only getVersionState reports back.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void updateLatest(ReadableMap options);

  @DoNotStrip
  @ReactMethod
  public abstract void cancelUpdate();

  @DoNotStrip
  @ReactMethod
  public abstract void getVersionState(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void updateVersionState(ReadableMap state);
}
