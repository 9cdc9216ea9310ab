// Stand-in for React Native's ReactBuildConfig (named y2.a_2 in the generated specs): b = DEBUG, c = IS_INTERNAL_BUILD, false as in the release react-android build.
package y2;

public final class a_2 {
  public static final boolean b = false;
  public static final boolean c = false;

  private a_2() {}
}
