/*
 * CommonNavigator.setAdapter calls getCount, then getTitleView for each index in order, then
 * getIndicator once.
 */
package com.lanmenix.ViewPagerIndicator;

import android.content.Context;

/**
 * 为 CommonNavigator 提供标题和指示器
 */
public abstract class NavigatorAdapter {
    public abstract int getCount();

    public abstract PagerIndicator getIndicator(Context context);

    public abstract PagerTitleView getTitleView(Context context, int index);
}
