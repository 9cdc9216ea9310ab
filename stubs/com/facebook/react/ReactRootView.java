// Stand-in for React Native's ReactRootView: the view a JS component renders into (nothing renders here,
// as JS isn't run; the view knows which component it shows).
package com.facebook.react;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactRootView extends FrameLayout {
  private String mJSModuleName;
  private Bundle mAppProperties;
  private ReactInstanceManager mReactInstanceManager;

  public ReactRootView(Context context) {
    super(context);
  }

  public void startReactApplication(ReactInstanceManager reactInstanceManager, String moduleName, Bundle initialProperties) {
    mReactInstanceManager = reactInstanceManager;
    mJSModuleName = moduleName;
    mAppProperties = initialProperties;
    if (reactInstanceManager.getCurrentReactContext() == null) {
      reactInstanceManager.createReactContextInBackground();
    }
  }

  public void unmountReactApplication() {
    mJSModuleName = null;
  }

  public String getJSModuleName() {
    return mJSModuleName;
  }

  public void setJSModuleName(String moduleName) {
    mJSModuleName = moduleName;
  }

  public Bundle getAppProperties() {
    return mAppProperties;
  }

  public void setAppProperties(Bundle appProperties) {
    mAppProperties = appProperties;
  }

  public ReactInstanceManager getReactInstanceManager() {
    return mReactInstanceManager;
  }
}
