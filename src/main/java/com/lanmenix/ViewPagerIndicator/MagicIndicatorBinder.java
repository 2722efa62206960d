package com.lanmenix.ViewPagerIndicator;

import androidx.viewpager.widget.ViewPager;

public class MagicIndicatorBinder {


    /**
     * Registers a listener whose three callbacks pass their arguments unchanged to the indicator;
     * the listener is never removed here.
     */
    public static void bindIndicator(MagicIndicator indicator,ViewPager viewPager){
        viewPager.b(new ViewPager.j() {
            @Override
            public void a(int i, float v, int i1) {
                indicator.b(i, v, i1);
            }

            @Override
            public void b(int i) {
                indicator.a(i);
            }

            @Override
            public void c(int i) {
                indicator.c(i);
            }
        });
    }
}
