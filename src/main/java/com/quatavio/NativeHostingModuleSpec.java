/*
 * Declares the abstract React Native spec NativeHostingModule. It covers a client-initialized flag
 * with a setter and a query, clearing and switching a bundle stack, registering a running bundle
 * by query string, and showing or closing loading indicators. Every call answers through a
 * Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeHostingModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeHostingModule";

  public NativeHostingModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * The boolean passed here is what isClientInitialized is named to report; keeping the two
   * consistent is up to the subclass.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void settleClientInitialized(boolean initialized, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void isClientInitialized(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void clearBundleStack(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void switchBundle(String bundleId, Promise promise);

  /**
   * showMiniLoading takes a bundleId, but closeMiniLoading takes none, so closing cannot single
   * out one bundle.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void showMiniLoading(String bundleId, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void startBundleLoading(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void stopBundleLoading(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void registerRunningBundle(String query, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void closeMiniLoading(Promise promise);
}
