// Stand-in for React Native's ReactInstanceManager (the bridge-mode instance).
package com.facebook.react;

import android.content.Context;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

public class ReactInstanceManager {
  private final Context mApplicationContext;
  private final List<ReactPackage> mPackages;
  private final String mJSBundleFile;
  private JSBundleLoader mBundleLoader;
  private volatile ReactContext mCurrentReactContext;

  ReactInstanceManager(Context applicationContext, List<ReactPackage> packages, String jsBundleFile) {
    mApplicationContext = applicationContext;
    mPackages = packages;
    mJSBundleFile = jsBundleFile;
    mBundleLoader = jsBundleFile != null
        ? JSBundleLoader.createFileLoader(jsBundleFile)
        : JSBundleLoader.createAssetLoader(applicationContext, "assets://index.android.bundle", false);
  }

  public ReactContext getCurrentReactContext() {
    return mCurrentReactContext;
  }

  /**
   * Builds the context on the calling thread and returns once it is set; the library builds it on
   * a background thread and reports through ReactInstanceEventListener.
   */
  public void createReactContextInBackground() {
    recreateReactContextInBackground();
  }

  public synchronized void recreateReactContextInBackground() {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.destroy();
    }
    ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
    mBundleLoader.loadScript(context);
    context.initializeWithInstance(new NativeModuleRegistry(context, mPackages));
    mCurrentReactContext = context;
  }

  public synchronized void destroy() {
    if (mCurrentReactContext != null) {
      mCurrentReactContext.destroy();
      mCurrentReactContext = null;
    }
  }
}
