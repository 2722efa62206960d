/*
 * Declares a single no-argument callback, onPressed, for implementers.
 */
package app.ui.listener;

public interface PressListener {
    void onPressed();
}
