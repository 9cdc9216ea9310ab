// Stand-in for React Native's ViewGroupManager: a view manager whose views hold JS children.
package com.facebook.react.uimanager;

import android.view.View;
import android.view.ViewGroup;

public abstract class ViewGroupManager<T extends ViewGroup> extends ViewManager<T, ReactShadowNode> {
  public ViewGroupManager() {
    super();
  }

  public ViewGroupManager(com.facebook.react.bridge.ReactApplicationContext reactContext) {
    super(reactContext);
  }

  public void addView(T parent, View child, int index) {
    parent.addView(child, index);
  }

  public int getChildCount(T parent) {
    return parent.getChildCount();
  }

  public View getChildAt(T parent, int index) {
    return parent.getChildAt(index);
  }

  /**
   * No UI-thread check here, unlike React Native, which asserts one first.
   */
  public void removeViewAt(T parent, int index) {
    parent.removeViewAt(index);
  }
}
