// Stand-in for React Native's WritableNativeArray: here backed by Java, as no native runtime runs.
package com.facebook.react.bridge;

public class WritableNativeArray extends JavaOnlyArray {
  public WritableNativeArray() {}
}
