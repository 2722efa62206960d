/*
 * One callback passing a finished string. PopupDialog sends the six-digit password through it.
 */
package app.ui.listener;

public interface StringResultListener {
    void onStringReady(String value);
}
