// Stands in for React Native's build flags (com.facebook.react.common.build.ReactBuildConfig) under the obfuscated name the generated specs read (y2.a_2).
package y2;

/** b = DEBUG, c = IS_INTERNAL_BUILD: the specs check their constants when either is set. */
public final class a_2 {
  private a_2() {}

  public static final boolean b = true;
  public static final boolean c = false;
}
