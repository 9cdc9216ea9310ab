/*
 * Abstract React Native module base, registered under the name "FastImageView", that declares
 * three JavaScript-callable methods for a concrete subclass to implement: two cache clears that
 * report back through a Promise, and a preload of an array of sources.
 */
package com.dylanvann.fastimage;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeFastImageViewSpec extends ReactContextBaseJavaModule
    implements TurboModule {
  public static final String NAME = "FastImageView";

  public NativeFastImageViewSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  /**
   * Returns NAME, the key that JavaScript uses to look up this module.
   */
  @Override
  public String getName() {
    return NAME;
  }

  @ReactMethod
  @DoNotStrip
  public abstract void clearDiskCache(Promise promise);

  @ReactMethod
  @DoNotStrip
  public abstract void clearMemoryCache(Promise promise);

  /**
   * Takes no Promise, so callers get no completion or error result.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void preload(ReadableArray sources);
}
