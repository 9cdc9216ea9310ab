// Stand-in for React Native's native module registry and JS-to-native call path: modules are created by
// name from the host's packages (as the TurboModule registry does) and JS calls are turned into method
// calls with the bridge's argument conversion.
package com.facebook.react.bridge;

import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactPackage;
import com.facebook.react.module.model.ReactModuleInfo;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;

public class NativeModuleRegistry {
  /** How the JS side hears the answer of one call. */
  public interface JSReply {
    void onReturn(Object value);

    void onResolve(Object value);

    void onReject(ReadableMap error);

    void onCallback(Object[] args);
  }

  private final ReactApplicationContext mReactContext;
  private final List<ReactPackage> mPackages;
  private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
  private List<com.facebook.react.uimanager.ViewManager> mViewManagers;
  private com.facebook.react.fabric.FabricUIManager mUIManager;

  public NativeModuleRegistry(ReactApplicationContext reactContext, List<ReactPackage> packages) {
    mReactContext = reactContext;
    mPackages = new ArrayList<>(packages);
  }

  public List<ReactPackage> getPackages() {
    return mPackages;
  }

  /** The view manager of a JS component name, from the packages' view managers. */
  public synchronized com.facebook.react.uimanager.ViewManager getViewManager(String name) {
    if (mViewManagers == null) {
      mViewManagers = new ArrayList<>();
      for (ReactPackage pkg : mPackages) mViewManagers.addAll(pkg.createViewManagers(mReactContext));
      // RN's own components, which every host has beside the packages' ones
      mViewManagers.add(new com.facebook.react.views.view.ReactViewManager());
    }
    for (com.facebook.react.uimanager.ViewManager vm : mViewManagers) {
      if (name.equals(vm.getName())) return vm;
    }
    return null;
  }

  /** Adds a view manager beside the packages' ones, as its package's createViewManagers would give it. */
  public synchronized void addViewManager(com.facebook.react.uimanager.ViewManager viewManager) {
    getViewManager(viewManager.getName());
    mViewManagers.add(viewManager);
  }

  public synchronized com.facebook.react.fabric.FabricUIManager getUIManager() {
    if (mUIManager == null) mUIManager = new com.facebook.react.fabric.FabricUIManager(mReactContext, this);
    return mUIManager;
  }

  /** The module JS knows by this name, created on first use; null if no package provides it. */
  public synchronized NativeModule getModule(String name) {
    NativeModule module = mModules.get(name);
    if (module != null) return module;
    for (ReactPackage pkg : mPackages) {
      if (pkg instanceof BaseReactPackage) {
        BaseReactPackage base = (BaseReactPackage) pkg;
        Map<String, ReactModuleInfo> infos = base.getReactModuleInfoProvider().getReactModuleInfos();
        if (infos.containsKey(name)) {
          module = base.getModule(name, mReactContext);
        }
      } else {
        module = findByName(pkg.createNativeModules(mReactContext), name);
      }
      if (module != null) {
        module.initialize();
        mModules.put(name, module);
        return module;
      }
    }
    return null;
  }

  private static NativeModule findByName(List<NativeModule> modules, String name) {
    for (NativeModule m : modules) {
      if (name.equals(m.getName())) return m;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  public synchronized <T extends NativeModule> T getModule(Class<T> moduleClass) {
    for (NativeModule m : mModules.values()) {
      if (moduleClass.isInstance(m)) return (T) m;
    }
    return null;
  }

  public synchronized void invalidate() {
    for (NativeModule m : mModules.values()) m.invalidate();
    mModules.clear();
  }

  /**
   * Calls module.method with JS arguments (a JSON array), as the bridge does: numbers arrive as double,
   * objects as ReadableMap, arrays as ReadableArray; a Callback parameter takes its JS argument's place,
   * a Promise parameter comes last and takes none. "getConstants" answers the module's constants.
   */
  public Object callFunction(String moduleName, String methodName, JSONArray args, JSReply reply) {
    NativeModule module = getModule(moduleName);
    if (module == null) {
      throw new JSApplicationCausedNativeException("TurboModuleRegistry.getEnforcing(...): '" + moduleName
          + "' could not be found. Verify that a module by this name is registered in the native binary.");
    }
    return callFunction(module, methodName, args, reply);
  }

  /** The same call on a module instance. */
  public Object callFunction(NativeModule module, String methodName, JSONArray args, JSReply reply) {
    String moduleName = module.getName();
    if ("getConstants".equals(methodName) && module instanceof BaseJavaModule) {
      Object constants = Arguments.makeNativeMap(((BaseJavaModule) module).getConstants());
      reply.onReturn(constants);
      return constants;
    }
    Method method = findMethod(module.getClass(), methodName);
    if (method == null) {
      throw new JSApplicationCausedNativeException(moduleName + "." + methodName + " is not a function");
    }
    Class<?>[] types = method.getParameterTypes();
    Object[] values = new Object[types.length];
    int jsIndex = 0;
    for (int i = 0; i < types.length; i++) {
      Class<?> t = types[i];
      if (t == Promise.class) {
        values[i] = new PromiseImpl(a -> reply.onResolve(a.length > 0 ? a[0] : null), a -> reply.onReject((ReadableMap) a[0]));
        continue;
      }
      Object arg = jsIndex < args.length() ? JavaOnlyValues.fromJson(args.opt(jsIndex)) : null;
      jsIndex++;
      values[i] = convert(t, arg, reply, moduleName, methodName);
    }
    try {
      method.setAccessible(true);
      Object result = method.invoke(module, values);
      boolean answersLater = false;
      for (Class<?> t : types) answersLater |= t == Promise.class || t == Callback.class;
      if (method.getReturnType() != void.class || !answersLater) {
        // a method with neither promise nor callback is done once it returns
        reply.onReturn(result);
      }
      return result;
    } catch (InvocationTargetException e) {
      Throwable cause = e.getCause();
      if (cause instanceof RuntimeException) throw (RuntimeException) cause;
      if (cause instanceof Error) throw (Error) cause;
      throw new RuntimeException(cause);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Method findMethod(Class<?> cls, String name) {
    for (Method m : cls.getMethods()) {
      if (m.getName().equals(name) && m.isAnnotationPresent(ReactMethod.class)) return m;
    }
    // an implementation may override the spec's @ReactMethod without repeating the annotation
    for (Method m : cls.getMethods()) {
      if (m.getName().equals(name) && hasAnnotatedSuper(m)) return m;
    }
    return null;
  }

  private static boolean hasAnnotatedSuper(Method m) {
    for (Class<?> c = m.getDeclaringClass().getSuperclass(); c != null; c = c.getSuperclass()) {
      try {
        if (c.getDeclaredMethod(m.getName(), m.getParameterTypes()).isAnnotationPresent(ReactMethod.class)) return true;
      } catch (NoSuchMethodException ignored) {
        // not declared at this level
      }
    }
    return false;
  }

  private static Object convert(Class<?> t, Object arg, JSReply reply, String module, String method) {
    if (t == Callback.class) return (Callback) reply::onCallback;
    if (t == Dynamic.class) return JavaOnlyValues.dynamic(arg);
    if (arg == null) {
      if (t.isPrimitive()) {
        throw new JSApplicationCausedNativeException(module + "." + method + ": got null for a " + t.getName() + " argument");
      }
      return null;
    }
    if (t == double.class || t == Double.class) return ((Number) arg).doubleValue();
    if (t == float.class || t == Float.class) return ((Number) arg).floatValue();
    if (t == int.class || t == Integer.class) return ((Number) arg).intValue();
    if (t == long.class || t == Long.class) return ((Number) arg).longValue();
    if (t == boolean.class || t == Boolean.class) return arg;
    if (t == String.class) return arg;
    if (t.isInstance(arg)) return arg;
    throw new JSApplicationCausedNativeException(module + "." + method + ": can't pass " + arg + " as " + t.getSimpleName());
  }
}
