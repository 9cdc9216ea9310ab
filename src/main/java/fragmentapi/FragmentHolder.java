package fragmentapi;

import androidx.fragment.app.Fragment;

/**
 * Implementers expose the Fragment they are associated with to callers.
 */
public interface FragmentHolder {
    /**
     * Provide associated fragment
     */
    Fragment getAssociatedFragment();
}
