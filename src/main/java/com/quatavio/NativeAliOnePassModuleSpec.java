package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import s2.a_2;

/**
 * Abstract spec: every call answers JS through its Promise, so an implementation that never
 * settles one leaves the JS caller waiting.
 */
public abstract class NativeAliOnePassModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeAliOnePassModule";

  public NativeAliOnePassModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @a_2
  public abstract void checkEnvAvailable(Promise promise);

  @ReactMethod
  @a_2
  public abstract void getOperatorType(Promise promise);

  @ReactMethod
  @a_2
  public abstract void prefetch(Promise promise);

  @ReactMethod
  @a_2
  public abstract void init(String info, Promise promise);

  @ReactMethod
  @a_2
  public abstract void onePass(Promise promise);

  @ReactMethod
  @a_2
  public abstract void hideLoginLoading(Promise promise);

  @ReactMethod
  @a_2
  public abstract void quitLoginPage(Promise promise);

  /**
   * setDialogUIConfig and setUIConfig take a ReadableMap straight from JS, and no key is checked
   * at this layer.
   */
  @ReactMethod
  @a_2
  public abstract void setDialogUIConfig(ReadableMap dic, Promise promise);

  @ReactMethod
  @a_2
  public abstract void setUIConfig(ReadableMap dic, Promise promise);
}
