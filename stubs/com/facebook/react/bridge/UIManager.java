// Stand-in for React Native's UIManager: the views JS created, by tag.
package com.facebook.react.bridge;

import android.view.View;

public interface UIManager {
  View resolveView(int reactTag);

  void dispatchCommand(int reactTag, String commandId, ReadableArray commandArgs);

  void synchronouslyUpdateViewOnUIThread(int reactTag, ReadableMap props);
}
