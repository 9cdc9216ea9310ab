// Stand-in for React Native's UIManagerHelper.
package com.facebook.react.uimanager;

import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.UIManager;

public class UIManagerHelper {
  public static UIManager getUIManager(ReactContext context, int uiManagerType) {
    // uiManagerType is ignored here, unlike React Native.
    return context.getNativeModuleRegistry() == null ? null : context.getNativeModuleRegistry().getUIManager();
  }
}
