/*
 * Dialog contract covering visibility, enabled state, title and reset.
 */
package app.common;

public interface Dialog2 {
    boolean isVisible();

    void hide();

    boolean isEnabled();

    void setTitle(String title);

    void reset();

    void show();
}
