/*
 * Declares the abstract React Native spec NativeDataModule, a broad set of device utilities a
 * subclass must implement. It covers clipboard, view positions and scroll linking, orientation,
 * downloads, location, speech and sound playback, image resizing, picking, saving and deletion,
 * HTML printing, and date pickers. Every call answers through its Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeDataModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeDataModule";

  public NativeDataModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void copyTextToClipboard(String text, Promise promise);

  /**
   * Numeric arguments such as node arrive as double because JavaScript numbers cross the bridge
   * that way; an implementation that needs an integer must convert the value itself.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void getViewWindowPosition(double node, Promise promise);

  /**
   * NativeBridgeManagerModuleSpec declares an exitApp with the same signature, but the two are
   * separate modules, so each subclass implements its own.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void exitApp(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void setAllowRotation(boolean allow, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void downloadFileWithUrl(String url, String fileName, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getLocation(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void playText(String text, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void playTextIfy(String text, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void threadSdkGrantResult(Promise promise);

  /**
   * linkScrollView and unlinkScrollView take the same pair of numeric arguments, both as doubles.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void linkScrollView(double node, double scrollViewNode, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void unlinkScrollView(double node, double scrollViewNode, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void lockToPortrait(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void lockToLandscape(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void getInterfaceOrientation(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void playVoiceResMainAndroid(String filepath, Promise promise);

  /**
   * Because the spec declares both platform-named voice calls, a concrete subclass must implement
   * the iOS-named one too, even if only to resolve or reject.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void playVoiceResMainIOS(String filepath, String data, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void imageResizeGetBytes(String filePath, double sliceLength, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void imageResizeGetBytesWithSize(String filePath, double h, double length, double returnWH, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void chooseImage(String exportType, double maxWH, boolean iPad, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void saveImage(String base64, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void deleteFile(String filePath, Promise promise);

  /**
   * Takes the HTML as a string plus two JavaScript objects; what keys header and printer carry is
   * left to the subclass.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void doHTMLPrint(String HTMLContext, ReadableMap header, ReadableMap printer, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void selectCalendarData(ReadableMap options, Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void selectDate(ReadableMap options, Promise promise);
}
