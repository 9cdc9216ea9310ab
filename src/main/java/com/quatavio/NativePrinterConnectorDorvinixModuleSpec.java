/*
 * Declares the JavaScript-facing contract of a native printer module registered as
 * "NativePrinterConnectorDorvinixModule". A subclass implements six calls: listing connected
 * Bluetooth devices, connecting and disconnecting by address, reporting the connector type, and
 * printing HTML directly or as an image, each answering through its Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativePrinterConnectorDorvinixModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativePrinterConnectorDorvinixModule";

  public NativePrinterConnectorDorvinixModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  @DoNotStrip
  @ReactMethod
  public abstract void getConnectedBluetoothDevices(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void htmlPrintBluetooth(String html, Promise promise);

  /**
   * width and height arrive as double because JavaScript numbers cross the bridge as doubles, so
   * an implementation must convert them before using them as integer sizes.
   */
  @DoNotStrip
  @ReactMethod
  public abstract void printHtmlImageBluetooth(String html, double width, double height, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void connectorType(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void connectBluetooth(String address, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void disconnectBluetooth(String address, Promise promise);
}
