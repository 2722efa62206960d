/*
 * Declares one callback carrying two ints, named from and to.
 */
package app.ui.listener;

public interface IntPairListener {
    void onPairChanged(int from, int to);
}
