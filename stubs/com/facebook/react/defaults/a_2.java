// Stand-in for React Native's DefaultNewArchitectureEntryPoint loader (named defaults.a_2 where the code
// calls it): d() loads the new architecture, a() tells whether bridgeless mode is on.
package com.facebook.react.defaults;

public final class a_2 {
  private static boolean sLoaded;

  private a_2() {}

  public static synchronized void d() {
    sLoaded = true;
    DefaultNewArchitectureEntryPoint.fabricEnabled = true;
  }

  public static synchronized boolean a() {
    return sLoaded;
  }
}
