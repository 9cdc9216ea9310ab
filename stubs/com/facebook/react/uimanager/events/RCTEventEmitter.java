// Stand-in for React Native's RCTEventEmitter: the JS module view events (such as a scroll view's topScroll)
// are sent to, by the tag of the view they happened on.
package com.facebook.react.uimanager.events;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.WritableMap;

public interface RCTEventEmitter extends JavaScriptModule {
  void receiveEvent(int targetTag, String eventName, WritableMap event);
}
