/*
 * Declares the abstract React Native spec NativePayModule with one call that takes a sign string
 * and answers through a Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativePayModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativePayModule";

  public NativePayModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The sign string passes through unchanged from JavaScript; any parsing or checking is left to
   * the subclass.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void aliPay(String sign, Promise promise);
}
