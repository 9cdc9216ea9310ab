/*
 * Declares a module named "NativeWindowModule" with one call, showWindow, which takes its settings
 * as a ReadableMap and reports completion or failure through a Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeWindowModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeWindowModule";

  public NativeWindowModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  /**
   * Nothing in this class checks the options keys; only the implementing subclass reads and
   * validates them.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void showWindow(ReadableMap options, Promise promise);
}
