package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import s2.a_2;

/**
 * Abstract spec: each init call answers through its Promise, which an implementation must settle
 * or the JS caller keeps waiting.
 */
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
   * appid and universalLink pass through as plain strings, with no check at this layer.
   */
  @ReactMethod
  @a_2
  public abstract void initWXApi(String appid, String universalLink, Promise promise);

  @ReactMethod
  @a_2
  public abstract void initIFlySpeech(String appId, Promise promise);

  @ReactMethod
  @a_2
  public abstract void initIQKeyboardManager(Promise promise);
}
