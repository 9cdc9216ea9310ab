/*
 * Declares the abstract React Native spec NativeExternalServiceModule with three initialization
 * calls for outside SDKs. Each receives its identifiers as strings, or none, and answers through
 * its own Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeExternalServiceModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeExternalServiceModule";

  public NativeExternalServiceModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Each SDK has its own call and promise, so a caller can tell which initialization failed.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void initWXApi(String appid, String universalLink, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void initIFlySpeech(String appId, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void initIQKeyboardManager(Promise promise);
}
