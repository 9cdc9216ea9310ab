/*
 * Declares the abstract React Native spec NativeEventEmitterModule. addListener and
 * removeListeners are the pair a JavaScript NativeEventEmitter calls to register and unregister,
 * while sendEvent takes an event name and a map and answers through a Promise.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeEventEmitterModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeEventEmitterModule";

  public NativeEventEmitterModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void addListener(String eventName);

  /**
   * The listener count arrives as a double, as all JavaScript numbers do.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void removeListeners(double count);

  @ReactMethod
  @DoNotStrip
  public abstract void sendEvent(String eventName, ReadableMap params, Promise promise);
}
