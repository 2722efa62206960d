/*
 * Shows the about screen: it sets the layout and the title through ActivityHelper, then appends a
 * fixed version string to the about_version text.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

public class About extends BaseActivity {

    private ActivityHelper appHelper;

    /**
     * Only the about_version_list view opens VersionList; any other view id is ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.about_version_list)
            startActivity(new Intent(this, VersionList.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about);
        appHelper = new ActivityHelper(this);
        appHelper.setTitleText(getString(R.string.about));

        TextView versionText = findViewById(R.id.about_version);
        // append keeps whatever text the layout already gives about_version and adds the string
        // after it.
        versionText.append("6.5.22.0505");

    }
}
