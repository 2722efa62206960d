/*
 * A GridView that ignores the height it is given and measures with an AT_MOST bound far above any
 * screen, so it lays out every row at full height.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class ScrollGridView extends GridView {
    public ScrollGridView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));
    }
}
