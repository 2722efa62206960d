/*
 * Declares one callback passing an int value to implementers.
 */
package app.ui.listener;

public interface ValueListener {
    void onValueChanged(int value);
}
