/*
 * Declares a single no-argument callback, onRefresh, for implementers.
 */
package app.ui.listener;

public interface RefreshListener {
    void onRefresh();
}
