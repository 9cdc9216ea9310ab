// Stand-in for React Native's UIManagerHelper (named C0_2 where the code calls it): g() is getUIManager.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;

public class C0_2 {
  public static final int FABRIC = 2;
  public static final int DEFAULT = 1;

  public static UIManager g(ReactContext context, int uiManagerType) {
    return context.getNativeModuleRegistry() == null ? null : context.getNativeModuleRegistry().getUIManager();
  }
}
