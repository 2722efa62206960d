package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ScrollGridView extends GridView {
    public ScrollGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * 536870911 is the largest size a MeasureSpec holds, so every row is measured and the grid
     * takes its full height.
     */
    protected void onMeasure(int paramInt1, int paramInt2) {
        super.onMeasure(paramInt1,
                MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));
    }
}
