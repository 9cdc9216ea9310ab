/*
 * Declares the abstract React Native spec NativeConfigProviderModule for configuration values: a
 * synchronous resource lookup by name, plus calls that fill, read back and clear native config
 * entries.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeConfigProviderModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeConfigProviderModule";

  public NativeConfigProviderModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Blocking synchronous, so JavaScript waits and gets the String back directly rather than
   * through a promise.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @DoNotStrip
  public abstract String getResValue(String name);

  /**
   * fillNativeConfig and clearNativeConfig take no Promise and return void, so JavaScript receives
   * no completion or failure signal from them.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void fillNativeConfig(String key, String value);

  @ReactMethod
  @DoNotStrip
  public abstract void getConfigs(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void clearNativeConfig();
}
