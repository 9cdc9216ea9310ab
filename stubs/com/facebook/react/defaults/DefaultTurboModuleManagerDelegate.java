// Stand-in for React Native's DefaultTurboModuleManagerDelegate.
package com.facebook.react.defaults;

import com.facebook.react.ReactPackageTurboModuleManagerDelegate;

public class DefaultTurboModuleManagerDelegate extends ReactPackageTurboModuleManagerDelegate {
  public static class Builder extends ReactPackageTurboModuleManagerDelegate.Builder {
    public Builder() {}
  }
}
