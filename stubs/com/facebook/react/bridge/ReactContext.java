// Stand-in for React Native's ReactContext: the context of one running JS instance (JS itself isn't run
// here; calls from JS arrive through NativeModuleRegistry, calls to JS go to JSCallListeners).
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs JS-queue and native-modules-queue work inline on the calling thread, whereas React Native
 * posts it to those queue threads.
 */
public class ReactContext extends ContextWrapper {
  private final List<LifecycleEventListener> mLifecycleEventListeners = new CopyOnWriteArrayList<>();
  private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
  private final List<JSCallListener> mJSCallListeners = new CopyOnWriteArrayList<>();
  private WeakReference<Activity> mCurrentActivity;
  private NativeModuleRegistry mNativeModuleRegistry;
  private volatile boolean mActive;
  private String mSourceURL;

  /**
   * Told of each context as it is made, before anything can call its JS (a test listens to every JS
   * instance from its start this way; RN has no such list).
   */
  public static final List<java.util.function.Consumer<ReactContext>> sCreated = new CopyOnWriteArrayList<>();

  public ReactContext(Context base) {
    super(base);
    for (java.util.function.Consumer<ReactContext> c : sCreated) c.accept(this);
  }

  /** Called by the host once the JS bundle is loaded: modules resolve from here on. */
  public void initializeWithInstance(NativeModuleRegistry registry) {
    mNativeModuleRegistry = registry;
    mActive = true;
  }

  public NativeModuleRegistry getNativeModuleRegistry() {
    return mNativeModuleRegistry;
  }

  public boolean hasActiveReactInstance() {
    return mActive;
  }

  public boolean hasActiveCatalystInstance() {
    return mActive;
  }

  public void destroy() {
    mActive = false;
    if (mNativeModuleRegistry != null) {
      mNativeModuleRegistry.invalidate();
    }
  }

  public String getSourceURL() {
    return mSourceURL;
  }

  void setSourceURL(String sourceURL) {
    mSourceURL = sourceURL;
  }

  public void addJSCallListener(JSCallListener listener) {
    mJSCallListeners.add(listener);
  }

  public void removeJSCallListener(JSCallListener listener) {
    mJSCallListeners.remove(listener);
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(final Class<T> jsInterface) {
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
          }
          for (JSCallListener l : mJSCallListeners) {
            l.onJSModuleCall(jsInterface.getSimpleName(), method.getName(), args == null ? new Object[0] : args);
          }
          return null;
        });
  }

  public void emitDeviceEvent(String eventName, Object data) {
    getJSModule(com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, data);
  }

  public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
    return getNativeModule(nativeModuleInterface) != null;
  }

  public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
    return mNativeModuleRegistry == null ? null : mNativeModuleRegistry.getModule(nativeModuleInterface);
  }

  public NativeModule getNativeModule(String moduleName) {
    return mNativeModuleRegistry == null ? null : mNativeModuleRegistry.getModule(moduleName);
  }

  public Activity getCurrentActivity() {
    return mCurrentActivity == null ? null : mCurrentActivity.get();
  }

  public boolean hasCurrentActivity() {
    return getCurrentActivity() != null;
  }

  /**
   * Only adds the listener. React Native also calls onHostResume on a listener added while the
   * host is already resumed, but here such a listener first hears of a resume at the next
   * onHostResume call.
   */
  public void addLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.add(listener);
  }

  public void removeLifecycleEventListener(LifecycleEventListener listener) {
    mLifecycleEventListeners.remove(listener);
  }

  public void addActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.add(listener);
  }

  public void removeActivityEventListener(ActivityEventListener listener) {
    mActivityEventListeners.remove(listener);
  }

  public void onHostResume(Activity activity) {
    mCurrentActivity = new WeakReference<>(activity);
    for (LifecycleEventListener l : mLifecycleEventListeners) l.onHostResume();
  }

  public void onHostPause() {
    for (LifecycleEventListener l : mLifecycleEventListeners) l.onHostPause();
  }

  public void onHostDestroy() {
    for (LifecycleEventListener l : mLifecycleEventListeners) l.onHostDestroy();
    mCurrentActivity = null;
  }

  public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    for (ActivityEventListener l : mActivityEventListeners) l.onActivityResult(activity, requestCode, resultCode, data);
  }

  public void onNewIntent(Activity activity, Intent intent) {
    mCurrentActivity = new WeakReference<>(activity);
    for (ActivityEventListener l : mActivityEventListeners) l.onNewIntent(intent);
  }

  public void runOnUiQueueThread(Runnable runnable) {
    if (UiThreadUtil.isOnUiThread()) runnable.run();
    else UiThreadUtil.runOnUiThread(runnable);
  }

  public void runOnNativeModulesQueueThread(Runnable runnable) {
    runnable.run();
  }

  public void runOnJSQueueThread(Runnable runnable) {
    runnable.run();
  }

  public void assertOnUiQueueThread() {
    UiThreadUtil.assertOnUiThread();
  }
}
