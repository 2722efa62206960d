/*
 * Declares one callback passing a page position and a title string.
 */
package app.ui.listener;

public interface PageListener {
    void onPageSelected(int position, String title);
}
