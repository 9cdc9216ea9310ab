// Stand-in for React Native's ReactActivityDelegate: what a ReactActivity forwards its lifecycle to.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import com.facebook.react.bridge.ReactContext;
import permission.PermissionResultCallback;

public class ReactActivityDelegate {
  private final Activity mActivity;
  private final String mMainComponentName;
  private ReactDelegate mReactDelegate;
  private PermissionResultCallback mPermissionListener;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    mActivity = activity;
    mMainComponentName = mainComponentName;
  }

  protected Bundle getLaunchOptions() {
    return null;
  }

  protected Bundle composeLaunchOptions() {
    return getLaunchOptions();
  }

  protected ReactRootView createRootView() {
    return null;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) getPlainActivity().getApplication()).getReactNativeHost();
  }

  public ReactHost getReactHost() {
    return ((ReactApplication) getPlainActivity().getApplication()).getReactHost();
  }

  protected ReactDelegate getReactDelegate() {
    return mReactDelegate;
  }

  public String getMainComponentName() {
    return mMainComponentName;
  }

  protected void onCreate(Bundle savedInstanceState) {
    // Always takes the bridgeless constructor, even when getReactHost() is null, and always loads
    // the app; the library chooses the ReactNativeHost path when bridgeless mode is off and calls
    // loadApp only when a main component name is set.
    mReactDelegate = new ReactDelegate(getPlainActivity(), getReactHost(), getMainComponentName(), composeLaunchOptions());
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    mReactDelegate.loadApp(appKey);
    getPlainActivity().setContentView(mReactDelegate.getReactRootView());
  }

  protected void onPause() {
    mReactDelegate.onHostPause();
  }

  protected void onResume() {
    mReactDelegate.onHostResume();
  }

  protected void onDestroy() {
    mReactDelegate.onHostDestroy();
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    mReactDelegate.onActivityResult(requestCode, resultCode, data, true);
  }

  public boolean onKeyDown(int keyCode, KeyEvent event) {
    return mReactDelegate.onKeyDown(keyCode, event);
  }

  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return mReactDelegate.shouldShowDevMenuOrReload(keyCode, event);
  }

  public boolean onKeyLongPress(int keyCode, KeyEvent event) {
    return mReactDelegate.onKeyLongPress(keyCode);
  }

  public boolean onBackPressed() {
    return mReactDelegate.onBackPressed();
  }

  public boolean onNewIntent(Intent intent) {
    return mReactDelegate.onNewIntent(intent);
  }

  public void onWindowFocusChanged(boolean hasFocus) {
    mReactDelegate.onWindowFocusChanged(hasFocus);
  }

  public void onConfigurationChanged(Configuration newConfig) {
    mReactDelegate.onConfigurationChanged(newConfig);
  }

  public void onUserLeaveHint() {
    mReactDelegate.onUserLeaveHint();
  }

  public void requestPermissions(String[] permissions, int requestCode, PermissionResultCallback listener) {
    mPermissionListener = listener;
    getPlainActivity().requestPermissions(permissions, requestCode);
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Calls the listener at once; the library keeps this call and runs it on the next onResume.
    if (mPermissionListener != null && mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      mPermissionListener = null;
    }
  }

  protected Context getContext() {
    return mActivity;
  }

  protected Activity getPlainActivity() {
    return (Activity) getContext();
  }

  protected ReactActivity getReactActivity() {
    return (ReactActivity) getContext();
  }

  protected ReactContext getCurrentReactContext() {
    return mReactDelegate.getCurrentReactContext();
  }

  protected boolean isFabricEnabled() {
    return false;
  }

  protected boolean isWideColorGamutEnabled() {
    return false;
  }
}
