/*
 * Declares a module named "NativeViewShotModule" with two Promise-based capture calls, one for the
 * whole screen and one for a view chosen by tag. It also has releaseCapture, which takes a
 * capture's uri and returns nothing.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeViewShotModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeViewShotModule";

  public NativeViewShotModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  @DoNotStrip
  @ReactMethod
  public abstract void captureScreen(ReadableMap options, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void releaseCapture(String uri);

  /**
   * The tag arrives as a boxed Double rather than an int, so an implementation has to convert it
   * before using it as an integer id.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void captureRef(Double tag, ReadableMap options, Promise promise);
}
