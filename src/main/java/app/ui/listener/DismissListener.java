/*
 * Declares a single no-argument callback, onDismiss, for implementers.
 */
package app.ui.listener;

public interface DismissListener {
    void onDismiss();
}
