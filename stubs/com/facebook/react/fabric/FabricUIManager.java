// Stand-in for React Native's FabricUIManager: creates the views JS asks for through their view managers,
// applies props, runs commands and finds views by tag (layout is JS's and isn't run here: views are added
// to the root view they are created for).
package com.facebook.react.fabric;

import android.view.View;
import android.view.ViewGroup;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class FabricUIManager implements UIManager {
  private final ReactApplicationContext mReactContext;
  private final NativeModuleRegistry mRegistry;
  private final Map<Integer, View> mViews = new HashMap<>();
  private final Map<Integer, ViewManager> mManagers = new HashMap<>();
  private ViewGroup mRootView;

  public FabricUIManager(ReactApplicationContext reactContext, NativeModuleRegistry registry) {
    mReactContext = reactContext;
    mRegistry = registry;
  }

  public void setRootView(ViewGroup rootView) {
    mRootView = rootView;
  }

  /** Creates a view of the named component; parentTag -1 puts it in the root view. */
  public View createView(int reactTag, String componentName, ReadableMap props, int parentTag) {
    UiThreadUtil.assertOnUiThread();
    ViewManager manager = mRegistry.getViewManager(componentName);
    if (manager == null) {
      throw new IllegalViewOperationException("No view manager for component " + componentName);
    }
    android.content.Context base = mReactContext.getCurrentActivity() != null ? mReactContext.getCurrentActivity() : mReactContext;
    View view = manager.createView(reactTag, new ThemedReactContext(mReactContext, base));
    mViews.put(reactTag, view);
    mManagers.put(reactTag, manager);
    if (props != null) {
      manager.updateProperties(view, props);
    }
    ViewGroup parent = parentTag == -1 ? mRootView : (ViewGroup) viewOf(parentTag);
    if (parent != null) {
      parent.addView(view);
    }
    return view;
  }

  /** The view of a tag; null when no surface holds that tag (as Fabric answers). */
  @Override
  public View resolveView(int reactTag) {
    return mViews.get(reactTag);
  }

  private View viewOf(int reactTag) {
    View view = mViews.get(reactTag);
    if (view == null) {
      throw new IllegalViewOperationException("Trying to resolve view with tag " + reactTag + " which doesn't exist");
    }
    return view;
  }

  @Override
  public void synchronouslyUpdateViewOnUIThread(int reactTag, ReadableMap props) {
    mManagers.get(reactTag).updateProperties(viewOf(reactTag), props);
  }

  @Override
  public void dispatchCommand(int reactTag, String commandId, ReadableArray commandArgs) {
    View view = viewOf(reactTag);
    mManagers.get(reactTag).receiveCommand(view, commandId, commandArgs);
  }

  public void dropView(int reactTag) {
    View view = mViews.remove(reactTag);
    ViewManager manager = mManagers.remove(reactTag);
    if (view != null) {
      if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
      manager.onDropViewInstance(view);
    }
  }
}
