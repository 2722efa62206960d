/*
 * Forwards a ViewPager's page-change events to a MagicIndicator so the indicator follows scrolling
 * and page selection. Each bindIndicator call adds a new listener, so binding the same pair twice
 * makes the indicator receive every event twice.
 */
package com.lanmenix.ViewPagerIndicator;

import androidx.viewpager.widget.ViewPager;

public class MagicIndicatorBinder {


    public static void bindIndicator(MagicIndicator indicator,ViewPager viewPager){
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                indicator.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                indicator.onPageScrollStateChanged(state);
            }
        });
    }
}
