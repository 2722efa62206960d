/*
 * Declares two callbacks that each pass an int index: changed and selected.
 */
package app.ui.listener;

public interface IndexListener {
    void onIndexChanged(int index);
    void onIndexSelected(int index);
}
