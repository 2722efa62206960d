/*
 * Declares one callback receiving a byte array together with an int length.
 */
package app.ui.listener;

public interface DataListener {
    void onDataReceived(byte[] buffer, int length);
}
