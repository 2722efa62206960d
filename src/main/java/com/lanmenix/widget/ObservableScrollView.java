/*
 * A ScrollView that passes each scroll-position change, after the platform has handled it, to one
 * optional listener set through setScrollViewListener. Setting null stops the calls.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
    public interface ScrollViewListener {
        void onScrollChanged2(ObservableScrollView scrollView,
                              int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollListener = null;

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        // Forwards the new and old offsets unchanged.
        if (this.scrollListener != null)
            this.scrollListener.onScrollChanged2(this, x, y, oldx, oldy);
    }

    public void setScrollViewListener(ScrollViewListener listener) {
        this.scrollListener = listener;
    }
}
