// Stand-in for React Native's WritableNativeMap: here backed by Java, as no native runtime runs.
package com.facebook.react.bridge;

public class WritableNativeMap extends JavaOnlyMap {
  public WritableNativeMap() {}
}
