/*
 * CommonNavigator casts every title to View, so implementations must be views.
 */
package com.lanmenix.ViewPagerIndicator;

/**
 * 导航栏的标题：选中与取消选中
 */
public interface PagerTitleView {
    void onSelected(int index);

    void onDeselected(int index);
}
