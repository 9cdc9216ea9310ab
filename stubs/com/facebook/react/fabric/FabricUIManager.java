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
    // Fabric's component names where they differ from the view manager's (FabricNameComponentMapping)
    ViewManager manager = mRegistry.getViewManager("View".equals(componentName) ? "RCTView" : componentName);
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

  /**
   * RN's manageChildren: removes the children at [removeFrom] (moving those of [moveFrom] to
   * [moveTo]) and adds the views of [addChildTags] at [addAtIndices], through the parent's
   * ViewGroupManager; an added view leaves the parent it had (the root view it was created in).
   */
  public void manageChildren(int parentTag, ReadableArray moveFrom, ReadableArray moveTo,
      ReadableArray addChildTags, ReadableArray addAtIndices, ReadableArray removeFrom) {
    UiThreadUtil.assertOnUiThread();
    ViewGroup parent = (ViewGroup) viewOf(parentTag);
    com.facebook.react.uimanager.ViewGroupManager manager = (com.facebook.react.uimanager.ViewGroupManager) mManagers.get(parentTag);
    Map<Integer, View> moved = new java.util.TreeMap<>();
    java.util.TreeSet<Integer> gone = new java.util.TreeSet<>(java.util.Collections.reverseOrder());
    for (int i = 0; moveFrom != null && i < moveFrom.size(); i++) {
      moved.put(moveTo.getInt(i), manager.getChildAt(parent, moveFrom.getInt(i)));
      gone.add(moveFrom.getInt(i));
    }
    for (int i = 0; removeFrom != null && i < removeFrom.size(); i++) gone.add(removeFrom.getInt(i));
    for (int index : gone) manager.removeViewAt(parent, index);
    Map<Integer, View> added = new java.util.TreeMap<>(moved);
    for (int i = 0; addChildTags != null && i < addChildTags.size(); i++) {
      View child = viewOf(addChildTags.getInt(i));
      if (child.getParent() instanceof ViewGroup) ((ViewGroup) child.getParent()).removeView(child);
      added.put(addAtIndices.getInt(i), child);
    }
    for (Map.Entry<Integer, View> e : added.entrySet()) manager.addView(parent, e.getValue(), e.getKey());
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
