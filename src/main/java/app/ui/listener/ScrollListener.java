/*
 * Declares one callback passing an int value named type.
 */
package app.ui.listener;

public interface ScrollListener {
    void onScrolled(int type);
}
