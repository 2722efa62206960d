/*
 * Declares two callbacks, each passing a string-to-string HashMap: loaded and updated.
 */
package app.ui.listener;

import java.util.HashMap;

public interface MapListener {
    void onMapLoaded(HashMap<String, String> map);
    void onMapUpdated(HashMap<String, String> map);
}
