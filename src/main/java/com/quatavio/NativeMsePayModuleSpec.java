/*
 * Declares the abstract React Native spec NativeMsePayModule, with an init call taking an org id,
 * a payment call opening a web view at a URL, and a QR-scan payment call, each answered through a
 * Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeMsePayModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeMsePayModule";

  public NativeMsePayModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void initMsePay(String orgId, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void startOpenWebviewPay(String url, Promise promise);

  /**
   * This is the only call here that takes no argument besides the promise.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void startQrCodeScanPay(Promise promise);
}
