/*
 * Declares the abstract React Native spec NativeEscPrintModule. Void calls set alignment, font
 * size and boldness, create a canvas, and draw text or a base64 image; tsplEncode and encode
 * answer through a Promise. The void calls give JavaScript no result, so the outcome is visible
 * only through the promise-returning calls.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeEscPrintModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeEscPrintModule";

  public NativeEscPrintModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void tsplEncode(double w, double h, double gap, double x, double y, double width, double timer, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void textAlign(String textAlign);

  @ReactMethod
  @DoNotStrip
  public abstract void font(double fontSize);

  /**
   * Unlike the other parameters, bold takes a boxed Boolean, which can be null; unboxing it
   * without a check throws NullPointerException.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void bold(Boolean boldValue);

  @ReactMethod
  @DoNotStrip
  public abstract void createCanvas(double width, double height);

  @ReactMethod
  @DoNotStrip
  public abstract void fillText(String txt, double width, double height);

  /**
   * The image arrives as a base64 string, and its size and gap values arrive as doubles.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void fillImage(String base64, double width, double height, double widthGap, double heightGap);

  @ReactMethod
  @DoNotStrip
  public abstract void encode(Promise promise);
}
