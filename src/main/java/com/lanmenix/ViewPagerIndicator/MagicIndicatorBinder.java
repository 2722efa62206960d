package com.lanmenix.ViewPagerIndicator;

import androidx.viewpager.widget.ViewPager;

public class MagicIndicatorBinder {


    /**
     * Registers a listener whose three callbacks pass their arguments unchanged to the indicator;
     * the listener is never removed here.
     */
    public static void bindIndicator(MagicIndicator indicator,ViewPager viewPager){
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                indicator.onPageScrolled(i, v, i1);
            }

            @Override
            public void onPageSelected(int i) {
                indicator.onPageSelected(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                indicator.onPageScrollStateChanged(i);
            }
        });
    }
}
