/*
 * Declares the abstract React Native spec NativeNetworkAccessCheckerModule, with promise-based
 * calls to query whether network access is restricted, open the app settings, and start monitoring
 * network permission.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeNetworkAccessCheckerModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeNetworkAccessCheckerModule";

  public NativeNetworkAccessCheckerModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void isNetworkRestricted(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void openAppSettings(Promise promise);

  /**
   * Starting monitoring is the only call declared; no matching stop call exists in this spec.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void startMonitorNetworkPermission(Promise promise);
}
