// Stand-in for React Native's DefaultReactNativeHost (x() is isNewArchEnabled where the code calls it so).
package com.facebook.react.defaults;

import android.app.Application;
import com.facebook.react.ReactNativeHost;

public abstract class DefaultReactNativeHost extends ReactNativeHost {
  protected DefaultReactNativeHost(Application application) {
    super(application);
  }

  protected boolean x() {
    return false;
  }
}
