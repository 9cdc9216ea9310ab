// Stand-in for React Native's ReactViewManager: the view manager of JS's plain View ("RCTView";
// Fabric's component "View"), a view group that holds JS children. Layout is JS's (Yoga) and isn't
// run here: the width/height style props (dp) give the view its size.
package com.facebook.react.views.view;

import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

public class ReactViewManager extends ViewGroupManager<ReactViewGroup> {
  public static final String REACT_CLASS = "RCTView";

  @Override
  public String getName() {
    return REACT_CLASS;
  }

  @Override
  protected ReactViewGroup createViewInstance(ThemedReactContext reactContext) {
    return new ReactViewGroup(reactContext);
  }

  @ReactProp(name = "width", defaultDouble = -1)
  public void setWidth(ReactViewGroup view, double width) {
    view.setLayoutWidth(width);
  }

  @ReactProp(name = "height", defaultDouble = -1)
  public void setHeight(ReactViewGroup view, double height) {
    view.setLayoutHeight(height);
  }
}
