// Stands in for androidx.viewbinding.ViewBinding under the name the generated bindings use
// (viewbinding.ViewBinding): the same contract, handed on to the real interface.
package viewbinding;

public interface ViewBinding extends androidx.viewbinding.ViewBinding {
}
