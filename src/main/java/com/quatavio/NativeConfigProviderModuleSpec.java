package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import s2.a_2;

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
   * This call blocks: it returns the string directly to JS and holds the JS thread while it runs.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  @a_2
  public abstract String getResValue(String name);

  /**
   * fillNativeConfig and clearNativeConfig take no Promise, so JS gets no result or error back
   * from them.
   */
  @ReactMethod
  @a_2
  public abstract void fillNativeConfig(String key, String value);

  @ReactMethod
  @a_2
  public abstract void getConfigs(Promise promise);

  @ReactMethod
  @a_2
  public abstract void clearNativeConfig();
}
