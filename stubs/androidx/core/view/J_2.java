// Stand-in for AndroidX's NestedScrollingParent3 under the name the code calls it by (androidx.core.view.J_2): the real interface.
package androidx.core.view;

public interface J_2 extends NestedScrollingParent3 {
}
