/*
 * BannerAdapter calls this with a page position and a name whenever its primary page changes.
 */
package app.ui.listener;

public interface AppConfig {
    void loadTitleBackground(int id, String name);
}
