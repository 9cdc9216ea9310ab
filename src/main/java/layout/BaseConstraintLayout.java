/*
 * Abstract ConstraintLayout base declaring the NestedScrollingParent3 role for subclasses to fill;
 * the shared static flag enabled starts false.
 */
package layout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.NestedScrollingParent3;

public abstract class BaseConstraintLayout extends ConstraintLayout implements NestedScrollingParent3 {
    public static boolean enabled = false;
    protected BaseConstraintLayout() {
        super(null, null);
    }
}
