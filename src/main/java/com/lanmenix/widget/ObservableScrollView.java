package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports each scroll change to one listener.
 */
public class ObservableScrollView extends ScrollView {
    public interface ScrollViewListener {
        void onScrollChanged2(ObservableScrollView scrollView,
                              int x, int y, int oldx, int oldy);
    }

    private ScrollViewListener scrollListener = null;

    public ObservableScrollView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    protected void onScrollChanged(int paramInt1, int paramInt2, int paramInt3, int paramInt4) {
        super.onScrollChanged(paramInt1, paramInt2, paramInt3, paramInt4);
        // Called after super, with new x, new y, old x and old y in pixels. No listener means no
        // callback.
        if (this.scrollListener != null)
            this.scrollListener.onScrollChanged2(this, paramInt1, paramInt2, paramInt3, paramInt4);
    }

    public void setScrollViewListener(ScrollViewListener paramScrollViewListener) {
        this.scrollListener = paramScrollViewListener;
    }
}
