// Stand-in for AndroidX's Fragment under the name the code calls it by (androidx.fragment.app.q_2): the real Fragment.
package androidx.fragment.app;

public class q_2 extends Fragment {
}
