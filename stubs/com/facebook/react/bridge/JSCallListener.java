// Part of the React Native stand-in: what the JS side receives from native code (events and other
// JS module calls). Whoever plays the JS host registers one on the ReactContext.
package com.facebook.react.bridge;

public interface JSCallListener {
  void onJSModuleCall(String module, String method, Object[] args);
}
