// Stand-in for React Native's ReactDelegate: runs one JS component for an activity, through a bridgeless
// host (a surface) or a bridge host (a root view).
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.interfaces.fabric.ReactSurface;

public class ReactDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private final Bundle mLaunchOptions;
  private ReactRootView mReactRootView;
  private ReactNativeHost mReactNativeHost;
  private ReactHost mReactHost;
  private ReactSurface mReactSurface;
  private boolean mFabricEnabled;

  public ReactDelegate(Activity activity, ReactHost reactHost, String appKey, Bundle launchOptions) {
    mActivity = activity;
    mMainComponentName = appKey;
    mLaunchOptions = launchOptions;
    mReactHost = reactHost;
  }

  public ReactDelegate(Activity activity, ReactNativeHost reactNativeHost, String appKey, Bundle launchOptions, boolean fabricEnabled) {
    mActivity = activity;
    mMainComponentName = appKey;
    mLaunchOptions = launchOptions;
    mReactNativeHost = reactNativeHost;
    mFabricEnabled = fabricEnabled;
  }

  public void loadApp() {
    loadApp(mMainComponentName);
  }

  public void loadApp(String appKey) {
    if (mReactHost != null) {
      if (mReactSurface == null) {
        mReactSurface = mReactHost.createSurface(mActivity, appKey, mLaunchOptions);
      }
      mReactSurface.start();
    } else {
      if (mReactRootView != null) {
        throw new IllegalStateException("Cannot loadApp while app is already running.");
      }
      mReactRootView = createRootView();
      mReactRootView.startReactApplication(mReactNativeHost.getReactInstanceManager(), appKey, mLaunchOptions);
    }
  }

  protected ReactRootView createRootView() {
    return new ReactRootView(mActivity);
  }

  public ReactRootView getReactRootView() {
    if (mReactHost != null) {
      return mReactSurface != null ? mReactSurface.getView() : null;
    }
    return mReactRootView;
  }

  public void setReactSurface(ReactSurface reactSurface) {
    mReactSurface = reactSurface;
  }

  public void setReactRootView(ReactRootView reactRootView) {
    mReactRootView = reactRootView;
  }

  public ReactContext getCurrentReactContext() {
    if (mReactHost != null) {
      return mReactHost.getCurrentReactContext();
    }
    return mReactNativeHost.getReactInstanceManager().getCurrentReactContext();
  }

  public void onHostResume() {
    if (mReactHost != null) {
      mReactHost.onHostResume(mActivity);
    } else if (mReactNativeHost.hasInstance() && getCurrentReactContext() != null) {
      getCurrentReactContext().onHostResume(mActivity);
    }
  }

  public void onHostPause() {
    if (mReactHost != null) {
      mReactHost.onHostPause(mActivity);
    } else if (getCurrentReactContext() != null) {
      getCurrentReactContext().onHostPause();
    }
  }

  public void onHostDestroy() {
    if (mReactHost != null) {
      mReactHost.onHostDestroy(mActivity);
    } else if (mReactNativeHost.hasInstance() && getCurrentReactContext() != null) {
      getCurrentReactContext().onHostDestroy();
    }
  }

  /**
   * In bridge mode this stub always gives false; the library hands the back press to the bridge
   * instance when one exists and then returns true.
   */
  public boolean onBackPressed() {
    if (mReactHost != null) {
      return mReactHost.onBackPressed();
    }
    return false;
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data, boolean shouldForwardToReactInstance) {
    if (!shouldForwardToReactInstance) return;
    if (mReactHost != null) {
      mReactHost.onActivityResult(mActivity, requestCode, resultCode, data);
    } else if (getCurrentReactContext() != null) {
      getCurrentReactContext().onActivityResult(mActivity, requestCode, resultCode, data);
    }
  }

  /**
   * In bridge mode this stub drops the intent and gives false; the library forwards it to an
   * existing bridge instance and returns true.
   */
  public boolean onNewIntent(Intent intent) {
    if (mReactHost != null) {
      mReactHost.onNewIntent(intent);
      return true;
    }
    return false;
  }

  /**
   * This method, onKeyLongPress and shouldShowDevMenuOrReload always give false here, so no key
   * opens the dev menu or reloads; the library handles those keys when developer support is on.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return false;
  }

  public boolean onKeyLongPress(int keyCode) {
    return false;
  }

  public boolean shouldShowDevMenuOrReload(int keyCode, KeyEvent event) {
    return false;
  }

  /**
   * This method, onWindowFocusChanged and onConfigurationChanged do nothing here; the library
   * forwards all three to the host or the instance manager.
   */
  public void onUserLeaveHint() {}

  public void onWindowFocusChanged(boolean hasFocus) {}

  public void onConfigurationChanged(Configuration newConfig) {}
}
