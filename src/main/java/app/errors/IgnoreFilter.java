/*
 * Runs the inherited ignore check on the throwable returned by ThrowableUnwrapper.unwrap instead
 * of the one passed in.
 */
package app.errors;

import p1.ThrowableUnwrapper;

public class IgnoreFilter extends ThrowableFilter {

    private IgnoreFilter() {
    }


    public static IgnoreFilter create() {
        return new IgnoreFilter();
    }


    @Override
    public boolean shouldIgnore(Throwable t) {
        return super.shouldIgnore(ThrowableUnwrapper.unwrap(t));
    }

}
