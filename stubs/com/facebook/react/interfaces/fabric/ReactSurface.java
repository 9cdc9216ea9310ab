// Stand-in for React Native's ReactSurface: one JS component shown in a root view, run by a host.
package com.facebook.react.interfaces.fabric;

import android.content.Context;
import android.os.Bundle;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactRootView;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.runtime.internal.bolts.Task;

public class ReactSurface {
  private final ReactHost mHost;
  private final String mModuleName;
  private final Bundle mInitialProps;
  private final ReactRootView mView;
  private boolean mRunning;

  public ReactSurface(ReactHost host, Context context, String moduleName, Bundle initialProps) {
    mHost = host;
    mModuleName = moduleName;
    mInitialProps = initialProps;
    mView = new ReactRootView(context);
    mView.setAppProperties(initialProps);
  }

  public String getModuleName() {
    return mModuleName;
  }

  public ReactRootView getView() {
    return mView;
  }

  public boolean isRunning() {
    return mRunning;
  }

  /** Starts the host if needed and runs the component in the view. */
  public Task<Void> start() {
    if (mHost instanceof ReactHostImpl) {
      ((ReactHostImpl) mHost).start();
    }
    mView.setJSModuleName(mModuleName);
    com.facebook.react.bridge.ReactContext context = mHost.getCurrentReactContext();
    if (context != null) {
      context.getNativeModuleRegistry().getUIManager().setRootView(mView);
    }
    mRunning = true;
    return Task.forResult(null);
  }

  public Task<Void> stop() {
    mRunning = false;
    return Task.forResult(null);
  }
}
