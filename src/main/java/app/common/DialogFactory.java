/*
 * Single factory method that produces a Dialog2 for a given title.
 */
package app.common;

public interface DialogFactory {
    Dialog2 createDialog(String title);
}
