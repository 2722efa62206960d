/*
 * Declares a single no-argument callback, onTap, for implementers.
 */
package app.ui.listener;

public interface TapListener {
    void onTap();
}
