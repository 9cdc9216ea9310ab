// Stand-in for React Native's DefaultNewArchitectureEntryPoint: load() loads the new architecture,
// getBridgelessEnabled() tells whether bridgeless mode is on.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  private static boolean fabricEnabled;
  private static boolean bridgelessEnabled;

  private DefaultNewArchitectureEntryPoint() {}

  public static synchronized void load() {
    bridgelessEnabled = true;
    fabricEnabled = true;
  }

  public static boolean getFabricEnabled() {
    return fabricEnabled;
  }

  public static synchronized boolean getBridgelessEnabled() {
    return bridgelessEnabled;
  }
}
