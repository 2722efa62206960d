/*
 * CommonNavigator sends the title rectangles after each layout and forwards the three page events
 * unchanged.
 */
package com.lanmenix.ViewPagerIndicator;

import android.graphics.Rect;

import java.util.List;

/**
 * 导航栏的指示器：收到各标题的位置和页面滚动
 */
public interface PagerIndicator {
    void onPositionDataProvide(List<Rect> titleBounds);

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);
}
