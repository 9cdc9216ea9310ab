/*
 * Declares a module named "NativeSecurityGuardModule" with one call, dispatchSecToken, which takes
 * three strings and returns a string directly to JavaScript.
 */
package com.quatavio;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import com.facebook.proguard.annotations.DoNotStrip;

public abstract class NativeSecurityGuardModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "NativeSecurityGuardModule";

  public NativeSecurityGuardModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public String getName() {
      return NAME;
  }

  /**
   * Because this is a blocking synchronous method, the JavaScript caller waits on its thread until
   * the method returns, so any slow work here stalls the caller.
   */
  @DoNotStrip
  @ReactMethod(isBlockingSynchronousMethod = true)
  public abstract String dispatchSecToken(String type, String value, String extra);
}
