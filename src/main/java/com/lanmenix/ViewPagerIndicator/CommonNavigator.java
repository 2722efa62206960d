/*
 * Lays out one row of equal-width titles with an indicator view stacked over them in the same
 * FrameLayout. setAdapter rebuilds both from a NavigatorAdapter. Each layout pass then hands the
 * indicator the current title rectangles. Page callbacks forwarded from MagicIndicator update the
 * title colors and the indicator. setAdapter must run before layout or any page callback, because
 * those use titleContainer and indicator directly.
 */
package com.lanmenix.ViewPagerIndicator;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行平分宽度的标题，指示器叠在上面画在选中标题下方
 */
public class CommonNavigator extends FrameLayout {
    private LinearLayout titleContainer;
    private PagerIndicator indicator;
    /**
     * Starts at 0. It decides which title setAdapter marks as selected, and which title is
     * deselected at the next page change.
     */
    private int selectedIndex;

    public CommonNavigator(Context context) {
        super(context);
    }

    public void setAdapter(NavigatorAdapter adapter) {
        // Clears the previous titles and indicator so that calling setAdapter again does not stack
        // views.
        removeAllViews();
        titleContainer = new LinearLayout(getContext());
        titleContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(titleContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < adapter.getCount(); i++) {
            PagerTitleView title = adapter.getTitleView(getContext(), i);
            titleContainer.addView((View) title,
                    new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            if (i == selectedIndex) {
                title.onSelected(i);
            } else {
                title.onDeselected(i);
            }
        }
        indicator = adapter.getIndicator(getContext());
        // Added after the row, so it is drawn on top of the titles.
        addView((View) indicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public LinearLayout getTitleContainer() {
        return titleContainer;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        List<Rect> bounds = new ArrayList<>();
        for (int i = 0; i < titleContainer.getChildCount(); i++) {
            View title = titleContainer.getChildAt(i);
            // Child edges are measured relative to titleContainer.
            bounds.add(new Rect(title.getLeft(), title.getTop(), title.getRight(), title.getBottom()));
        }
        indicator.onPositionDataProvide(bounds);
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    /**
     * Deselects the old index before selecting the new one. Selecting the current page again
     * therefore leaves it selected.
     */
    public void onPageSelected(int position) {
        ((PagerTitleView) titleContainer.getChildAt(selectedIndex)).onDeselected(selectedIndex);
        ((PagerTitleView) titleContainer.getChildAt(position)).onSelected(position);
        indicator.onPageSelected(position);
        selectedIndex = position;
    }

    public void onPageScrollStateChanged(int state) {
        indicator.onPageScrollStateChanged(state);
    }
}
