// Stand-in for React Native's DefaultNewArchitectureEntryPoint (b() is getFabricEnabled where the code calls it so).
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  static boolean fabricEnabled;

  private DefaultNewArchitectureEntryPoint() {}

  public static boolean b() {
    return fabricEnabled;
  }
}
