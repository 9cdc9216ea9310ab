// Stand-in for React Native's UIManagerType: the kinds of UIManager UIManagerHelper.getUIManager is asked for.
package com.facebook.react.uimanager.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface UIManagerType {
  int DEFAULT = 1;
  int FABRIC = 2;
}
