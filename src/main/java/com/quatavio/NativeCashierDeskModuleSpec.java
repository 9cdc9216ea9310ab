/*
 * Declares the abstract React Native spec NativeCashierDeskModule with two promise-based calls
 * that start and stop screenshot listening, both implemented by a subclass.
 */
package com.quatavio;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeCashierDeskModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeCashierDeskModule";

  public NativeCashierDeskModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Both calls return nothing directly; the subclass reports success or failure only by resolving
   * or rejecting the promise.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void listenerScreenShot(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void stopListenerScreenShot(Promise promise);
}
