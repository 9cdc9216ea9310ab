// Stand-in for React Native's ReactBuildConfig (the generated specs' debug check): DEBUG and IS_INTERNAL_BUILD, false as in the release react-android build.
package com.facebook.react.common.build;

public final class ReactBuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_INTERNAL_BUILD = false;

  private ReactBuildConfig() {}
}
