// Stand-in for React Native's SimpleViewManager.
package com.facebook.react.uimanager;

import android.view.View;

/**
 * Extends ViewManager directly, whereas React Native's SimpleViewManager extends BaseViewManager.
 */
public abstract class SimpleViewManager<T extends View> extends ViewManager<T, ReactShadowNode> {
  public SimpleViewManager() {
    super();
  }

  public SimpleViewManager(com.facebook.react.bridge.ReactApplicationContext reactContext) {
    super(reactContext);
  }
}
