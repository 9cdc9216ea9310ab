/*
 * Declares the abstract React Native module spec NativeAliOnePassModule, which a subclass fills in
 * for one-pass login. The calls cover environment and operator checks, prefetch, a
 * string-configured init, the login call itself, and controls for the login page and its UI. Every
 * call reports back only through its Promise, so JavaScript awaits each one.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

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
  @DoNotStrip
  public abstract void checkEnvAvailable(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getOperatorType(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void prefetch(Promise promise);

  /**
   * The info string is the only input to init; its format is left entirely to the implementing
   * subclass.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void init(String info, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void onePass(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void hideLoginLoading(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void quitLoginPage(Promise promise);

  /**
   * Both UI config calls take a JavaScript object as a ReadableMap and answer through the promise;
   * which keys are honoured is decided by the subclass.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void setDialogUIConfig(ReadableMap dic, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void setUIConfig(ReadableMap dic, Promise promise);
}
