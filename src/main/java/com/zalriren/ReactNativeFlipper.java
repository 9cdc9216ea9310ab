package com.zalriren;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

/**
 * Class responsible of loading Flipper inside your React Native application. This is the release
 * flavor of it so it's a no-op as we don't want to load Flipper in our release builds.
 */
public class ReactNativeFlipper {
  /**
   * Release builds keep this body empty, so callers can invoke it unconditionally.
   */
  public static void initializeFlipper(Context context, ReactInstanceManager reactInstanceManager) {
    // do nothing
  }
}
