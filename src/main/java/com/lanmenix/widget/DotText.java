/*
 * Gives the badge its look in code: a red background with rounded corners, white 10sp single-line
 * text centred inside, and a minimum size of 16dp on each side, so short numbers show as a circle.
 */
package com.lanmenix.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 未读数角标：红色圆底白字，"99+" 时拉长成胶囊形
 */
public class DotText extends TextView {

    public DotText(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 16dp is rounded to pixels; at density 2 this gives 32 px and a corner radius of 16 px,
        // so a 32×32 badge is a full circle, while wider text stretches it into a capsule with 8
        // px padding on each side.
        int size = (int) (16 * density + 0.5f);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#F44336"));
        bg.setCornerRadius(size / 2f);
        setBackground(bg);
        setMinWidth(size);
        setMinHeight(size);
        setPadding(size / 4, 0, size / 4, 0);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        setMaxLines(1);
    }

    // 调用方已把大于 99 的数截成 "99+"
    public void setDotNum(String num) {
        setText(num);
    }
}
