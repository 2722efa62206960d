/*
 * Declares one callback passing a checked flag and a scheduleId string.
 */
package app.ui.listener;

public interface StatusListener {
    void onStatusChanged(boolean checked, String scheduleId);
}
