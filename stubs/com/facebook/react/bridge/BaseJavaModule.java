// Stand-in for React Native's BaseJavaModule.
package com.facebook.react.bridge;

import java.util.Map;

public abstract class BaseJavaModule implements NativeModule {
  public static final String METHOD_TYPE_ASYNC = "async";
  public static final String METHOD_TYPE_PROMISE = "promise";
  public static final String METHOD_TYPE_SYNC = "sync";

  private final ReactApplicationContext mReactApplicationContext;

  public BaseJavaModule() {
    this(null);
  }

  public BaseJavaModule(ReactApplicationContext reactContext) {
    mReactApplicationContext = reactContext;
  }

  public Map<String, Object> getConstants() {
    return null;
  }

  @Override
  public void initialize() {}

  @Override
  public boolean canOverrideExistingModule() {
    return false;
  }

  @Override
  public void invalidate() {}

  protected final ReactApplicationContext getReactApplicationContext() {
    if (mReactApplicationContext == null) {
      throw new IllegalStateException("Tried to get ReactApplicationContext even though NativeModule wasn't instantiated with one");
    }
    return mReactApplicationContext;
  }

  protected final ReactApplicationContext getReactApplicationContextIfActiveOrWarn() {
    // Returns null silently; the library also reports a soft exception when the instance is not
    // active.
    return mReactApplicationContext != null && mReactApplicationContext.hasActiveReactInstance() ? mReactApplicationContext : null;
  }
}
