/*
 * Declares one callback passing a boolean checked state to implementers.
 */
package app.ui.listener;

public interface ToggleListener {
    void onToggled(boolean checked);
}
