/*
 * Declares the JavaScript-facing contract of a printer module named "NativePrinterModule". It
 * covers Bluetooth control and state, device scanning, connecting, disconnecting and unpairing by
 * address, and printing of ESC/POS, TSPL or A4 content. Every call reports through a Promise.
 * getConstants wraps the subclass's getTypedExportedConstants and, in debug or internal builds,
 * requires the map to hold exactly the seven EVENT_ keys.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativePrinterModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativePrinterModule";

  public NativePrinterModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  /**
   * Declared final so every subclass goes through the key check below, and it supplies its values
   * only through getTypedExportedConstants.
   */
  @DoNotStrip
  @Override
  public final Map<String, Object> getConstants() {
    final Map<String, Object> constants = getTypedExportedConstants();
    // The key check runs only when ReactBuildConfig.DEBUG or ReactBuildConfig.IS_INTERNAL_BUILD is
    // true. Otherwise the map is returned unchecked, even if it is null.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      final String CONSTANTS_ERROR =
          "Native Module Flow doesn't declare constants: ";
      // Built fresh on each call because the removeAll further down strips the found keys from it,
      // so a shared set would be empty after the first successful check.
      final Set<String> obligatoryFlowConstants = new HashSet<>(
          Arrays.asList("EVENT_BLUETOOTH_NOT_SUPPORT", "EVENT_DEVICE_FOUND", "EVENT_DEVICE_DISCOVER_DONE", "EVENT_UNABLE_CONNECT", "EVENT_CONNECTED", "EVENT_DEVICE_ALREADY_PAIRED", "EVENT_CONNECTION_LOST" ));
      final Set<String> optionalFlowConstants = new HashSet<>();
      // Keys that appear in neither set are errors. A map with the seven event keys plus
      // "EVENT_EXTRA" leaves {"EVENT_EXTRA"} here and throws. A null map throws
      // NullPointerException at keySet.
      final Set<String> undeclaredConstants = new HashSet<>(constants.keySet());
      undeclaredConstants.removeAll(obligatoryFlowConstants);
      undeclaredConstants.removeAll(optionalFlowConstants);
      if (!undeclaredConstants.isEmpty()) {
        throw new IllegalStateException(
            String.format(CONSTANTS_ERROR + "%s", undeclaredConstants));
      }
      final String REQUIRED_ERROR =
          "Native Module doesn't fill in constants: ";
      // This check runs after the undeclared check, so a map with both an extra key and a missing
      // key reports only the extra one. A map lacking EVENT_CONNECTION_LOST leaves
      // {"EVENT_CONNECTION_LOST"} and throws.
      obligatoryFlowConstants.removeAll(constants.keySet());
      if (!obligatoryFlowConstants.isEmpty()) {
        throw new IllegalStateException(
            String.format(REQUIRED_ERROR + "%s", obligatoryFlowConstants));
      }
    }
    return constants;
  }

  protected abstract Map<String, Object> getTypedExportedConstants();

  @DoNotStrip
  @ReactMethod
  public abstract void stopScanDevices(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void printEscPos(String content, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void disconnect(String address, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void isBluetoothEnabled(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void disableBluetooth(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void printA4(String content, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void enableBluetooth(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void connect(String address, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void unpair(String address, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getConnectorTypes(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void printTspl(String content, Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void getConnectedDevices(Promise promise);

  @DoNotStrip
  @ReactMethod
  public abstract void scanDevices(Promise promise);
}
