/*
 * A RecyclerView that swaps its parent's height constraint for an AT_MOST bound far above any
 * screen, so its height follows its content rather than the space the parent offers.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public class ScrollRecyclerView extends RecyclerView {
    public ScrollRecyclerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(536870911, MeasureSpec.AT_MOST));
    }
}
