/*
 * Result screen driven by extras: Title and Msg fill the header and the message, and when Promt is
 * present an extra panel shows Promt, Unit and Value. The bottom button, the title back view and
 * the system back key all report to ResultNotifier, while onPressed closes the screen through
 * ActivityStack.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.listener.PressListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityStack;
import com.lanmenix.utility.ResultNotifier;

public class SuccessActivity extends BaseActivity implements View.OnClickListener
        , PressListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.success);
        Button back = (Button) findViewById(R.id.success_back);
        TextView msg = (TextView) findViewById(R.id.success_msg);

        Intent intent = getIntent();
        // setTitleText calls findViewById, so it must come after setContentView.
        setTitleText(intent.getStringExtra("Title"));
        msg.setText(intent.getStringExtra("Msg"));

        back.setOnClickListener(this);
        showInfoPanel(intent);
    }

    public void setTitleText(String txt) {
        //头
        TextView back = (TextView) findViewById(R.id.success_title_back);
        TextView title = (TextView) findViewById(R.id.success_title);
        title.setText(txt);
        back.setOnClickListener(this);
    }

    private void showInfoPanel(Intent intent) {
        String promt = intent.getStringExtra("Promt");
        // Without Promt the panel is never made visible and Unit and Value are ignored; a null
        // Unit or Value just leaves that field empty.
        if (promt == null) return;

        LinearLayout info = (LinearLayout) findViewById(R.id.success_info);
        info.setVisibility(View.VISIBLE);

        String unit = intent.getStringExtra("Unit");
        String value = intent.getStringExtra("Value");

        TextView promtText = (TextView) findViewById(R.id.success_info_promt);
        TextView unitText = (TextView) findViewById(R.id.success_info_msg);
        TextView valueText = (TextView) findViewById(R.id.success_info_value);

        promtText.setText(promt);
        unitText.setText(unit);
        valueText.setText(value);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Besides the default back handling, the observers (the screen that opened this one) are told.
        ResultNotifier.getInstance().notifyResult(this);
    }

    @Override
    public void onClick(View v) {
        // Handles both the bottom button and the title back view; this method only notifies and
        // does not finish the activity itself.
        ResultNotifier.getInstance().notifyResult(this);
    }

    @Override
    public void onPressed() {
        // Reached through PressListener; the screen is removed through ActivityStack rather than
        // by calling finish() here.
        ActivityStack.getInstance().finishActivity(this);
    }
}
