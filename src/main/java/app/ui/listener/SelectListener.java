/*
 * Declares one callback passing an int position to implementers.
 */
package app.ui.listener;

public interface SelectListener {
    void onSelected(int position);
}
