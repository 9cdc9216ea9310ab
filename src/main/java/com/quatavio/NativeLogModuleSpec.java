/*
 * Declares the abstract React Native spec NativeLogModule with info and error calls that each take
 * a message string and return nothing.
 */
package com.quatavio;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeLogModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeLogModule";

  public NativeLogModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Neither call has a Promise, so JavaScript gets no confirmation that a message was handled.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void info(String message);

  @ReactMethod
  @DoNotStrip
  public abstract void error(String message);
}
