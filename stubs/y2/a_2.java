// Stand-in name: React Native's ReactBuildConfig, as the generated specs call it (y2.a_2: b = DEBUG,
// c = IS_INTERNAL_BUILD). This build is a release build of the app: the specs' debug-only checks are off.
package y2;

public final class a_2 {
  public static final boolean b = false;
  public static final boolean c = false;

  private a_2() {}
}
