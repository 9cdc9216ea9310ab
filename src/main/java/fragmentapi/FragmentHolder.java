package fragmentapi;

import androidx.fragment.app.q_2;

/**
 * Implementers expose the q_2 they are associated with to callers.
 */
public interface FragmentHolder {
    /**
     * Provide associated fragment
     */
    q_2 getAssociatedFragment();
}
