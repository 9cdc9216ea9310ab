// Stand-in for React Native's ViewManager: creates a native view for JS, applies props through its
// @ReactProp setters (or its delegate) and runs commands.
package com.facebook.react.uimanager;

import android.view.View;
import com.facebook.react.bridge.BaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.annotations.ReactProp;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class ViewManager<T extends View, C extends ReactShadowNode> extends BaseJavaModule {
  public ViewManager() {
    super(null);
  }

  public ViewManager(com.facebook.react.bridge.ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public abstract String getName();

  protected abstract T createViewInstance(ThemedReactContext reactContext);

  public T createView(int reactTag, ThemedReactContext reactContext) {
    T view = createViewInstance(reactContext);
    view.setId(reactTag);
    addEventEmitters(reactContext, view);
    return view;
  }

  protected void addEventEmitters(ThemedReactContext reactContext, T view) {}

  protected ViewManagerDelegate<T> getDelegate() {
    return null;
  }

  /** Applies JS props: through the delegate if the manager has one, else its @ReactProp setters. */
  public void updateProperties(T view, ReadableMap props) {
    ViewManagerDelegate<T> delegate = getDelegate();
    java.util.Iterator<Map.Entry<String, Object>> it = props.getEntryIterator();
    while (it.hasNext()) {
      Map.Entry<String, Object> e = it.next();
      if (delegate != null) {
        delegate.setProperty(view, e.getKey(), e.getValue());
      } else {
        setPropertyBySetter(view, e.getKey(), e.getValue());
      }
    }
    onAfterUpdateTransaction(view);
  }

  private void setPropertyBySetter(T view, String name, Object value) {
    // Only @ReactProp setters are matched here; @ReactPropGroup setters, which React Native also
    // applies, are skipped, so such props are ignored.
    for (Method m : getClass().getMethods()) {
      ReactProp prop = m.getAnnotation(ReactProp.class);
      if (prop == null || !prop.name().equals(name)) continue;
      // customType is ignored here, so a "Color" prop reaches its setter as the raw JS value,
      // unlike React Native, which converts it first.
      Class<?> t = m.getParameterTypes()[1];
      Object arg = value;
      if (value == null) {
        if (t == boolean.class) arg = prop.defaultBoolean();
        else if (t == int.class) arg = prop.defaultInt();
        else if (t == float.class) arg = prop.defaultFloat();
        else if (t == double.class) arg = prop.defaultDouble();
        else if (t == long.class) arg = prop.defaultLong();
      } else if (value instanceof Number) {
        Number n = (Number) value;
        if (t == int.class || t == Integer.class) arg = n.intValue();
        else if (t == float.class || t == Float.class) arg = n.floatValue();
        else if (t == long.class || t == Long.class) arg = n.longValue();
        else arg = n.doubleValue();
      }
      try {
        m.invoke(this, view, arg);
      } catch (ReflectiveOperationException ex) {
        throw new IllegalViewOperationException("Error while updating prop " + name, ex);
      }
      return;
    }
  }

  protected void onAfterUpdateTransaction(T view) {}

  public void receiveCommand(T root, String commandId, ReadableArray args) {
    ViewManagerDelegate<T> delegate = getDelegate();
    if (delegate != null) {
      delegate.receiveCommand(root, commandId, args);
    }
  }

  @Deprecated
  public void receiveCommand(T root, int commandId, ReadableArray args) {}

  public Map<String, Integer> getCommandsMap() {
    return null;
  }

  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return null;
  }

  public Map<String, Object> getExportedCustomBubblingEventTypeConstants() {
    return null;
  }

  public void onDropViewInstance(T view) {}
}
