// Stand-in for androidx.viewbinding.ViewBinding, which the view-binding classes name Z.ViewBinding: hands on to the real one.
package Z;

public interface ViewBinding extends androidx.viewbinding.ViewBinding {
}
