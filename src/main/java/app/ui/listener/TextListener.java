/*
 * Declares one callback passing a text string to implementers.
 */
package app.ui.listener;

public interface TextListener {
    void onTextSet(String text);
}
