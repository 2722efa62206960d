/*
 * Shows the notes of one version, passed in by VersionList through the versionCode and versionInfo
 * extras, with the code in the title.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

/**
 * 版本详情
 */
public class VersionDetail extends BaseActivity {
    private ActivityHelper activityHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_detail);
        activityHelper = new ActivityHelper(this);
        //获取上一个页面传过来的数据
        Intent intent = getIntent();
        String versionCode = intent.getStringExtra("versionCode");
        String versionInfo = intent.getStringExtra("versionInfo");
        // A missing versionCode is concatenated as the text "null" in front of the title suffix.
        activityHelper.setTitleText(versionCode + "版本介绍");
        TextView versionInfoText = findViewById(R.id.version_detail_content);
        versionInfoText.setText(versionInfo);
    }
}
