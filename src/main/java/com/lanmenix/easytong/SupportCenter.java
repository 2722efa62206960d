/*
 * Static help screen: it only inflates the support_center layout and sets the title through
 * ActivityHelper, after the layout is in place.
 */
package com.lanmenix.easytong;

import android.os.Bundle;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

/**
 * 帮助中心
 */
public class SupportCenter extends BaseActivity {
    private ActivityHelper activityHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support_center);
        //设置标题
        activityHelper = new ActivityHelper(this);
        activityHelper.setTitleText("帮助中心");
    }
}
