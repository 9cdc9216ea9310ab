// Stand-in for SoLoader (com.facebook.soloader), whose real init needs an installed APK's native library
// directory, which a JVM run doesn't have: it keeps the mapping it is given and loads libraries from the
// JVM's library path.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
  private static volatile boolean sInitialized;
  private static ExternalSoMapping sExternalSoMapping;

  public static void init(Context context, ExternalSoMapping externalSoMapping) {
    sExternalSoMapping = externalSoMapping;
    sInitialized = true;
  }

  public static void init(Context context, boolean nativeExopackage) {
    sInitialized = true;
  }

  public static boolean isInitialized() {
    return sInitialized;
  }

  /** Loads a native library; false when this JVM has none of that name. */
  public static boolean loadLibrary(String shortName) {
    String name = sExternalSoMapping != null ? sExternalSoMapping.mapLibName(shortName) : shortName;
    try {
      System.loadLibrary(name);
    } catch (UnsatisfiedLinkError e) {
      return false;
    }
    if (sExternalSoMapping != null) {
      sExternalSoMapping.invokeJniOnload(name);
    }
    return true;
  }
}
