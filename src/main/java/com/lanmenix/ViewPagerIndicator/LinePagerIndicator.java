/*
 * Draws a bar along the bottom edge whose ends slide between title rectangles. CommonNavigator
 * supplies the rectangles at each layout and forwards scroll progress. Every update invalidates
 * the view, and onDraw interpolates the bar's edges from the current title toward the next.
 * Selection and scroll-state events are ignored, because scroll offsets alone drive the bar.
 */
package com.lanmenix.ViewPagerIndicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 标题下方的横线，随页面滑动从当前标题移到下一个标题
 */
public class LinePagerIndicator extends View implements PagerIndicator {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<Rect> titleBounds = new ArrayList<>();
    /**
     * Defaults to a single opaque black.
     */
    private int[] colors = {0xFF000000};
    private int position;
    private float positionOffset;
    /**
     * 3dp, for example 9px at density 3.
     */
    private int lineHeight;

    public LinePagerIndicator(Context context) {
        super(context);
        lineHeight = (int) (3 * context.getResources().getDisplayMetrics().density);
    }

    // 多个颜色时按页轮流使用
    public void setColors(int... colors) {
        this.colors = colors;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (titleBounds.isEmpty()) {
            return;
        }
        // Indexes are clamped, so on the last page the next rectangle is the current one and the
        // bar stays put.
        Rect current = titleBounds.get(Math.min(position, titleBounds.size() - 1));
        Rect next = titleBounds.get(Math.min(position + 1, titleBounds.size() - 1));
        // Example: current left 0, next left 270 and offset 0.5 give left 135. The right edge
        // moves the same way, so titles of unequal width make the bar stretch or shrink
        // mid-scroll.
        float left = current.left + (next.left - current.left) * positionOffset;
        float right = current.right + (next.right - current.right) * positionOffset;
        // The color follows the page being scrolled from, so it changes only when that index
        // changes. Two colors alternate between even and odd pages.
        paint.setColor(colors[position % colors.length]);
        canvas.drawRect(left, getHeight() - lineHeight, right, getHeight(), paint);
    }

    @Override
    public void onPositionDataProvide(List<Rect> titleBounds) {
        this.titleBounds = titleBounds;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
