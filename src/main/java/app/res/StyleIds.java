package app.res;

public abstract class StyleIds {
    /**
     * Not final, so callers read the value at runtime instead of inlining it.
     */
    public static int AppTheme = 2131952900;
}
