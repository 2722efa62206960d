/*
 * Single-line, centered 16sp title whose color switches between two stored colors as
 * CommonNavigator selects and deselects it. setNormalColor applies its color immediately.
 * setSelectedColor only takes effect at the next onSelected call. Both colors are 0 until set.
 */
package com.lanmenix.ViewPagerIndicator;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 文字标题：选中用 selectedColor，否则用 normalColor
 */
public class ColorPagerTitleView extends TextView implements PagerTitleView {
    private int normalColor;
    private int selectedColor;

    public ColorPagerTitleView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        setMaxLines(1);
        // 10dp horizontal padding, for example 30px at density 3.
        int padding = (int) (10 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, 0, padding, 0);
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        setTextColor(normalColor);
    }

    public void setSelectedColor(int selectedColor) {
        this.selectedColor = selectedColor;
    }

    @Override
    public void onSelected(int index) {
        setTextColor(selectedColor);
    }

    @Override
    public void onDeselected(int index) {
        setTextColor(normalColor);
    }
}
