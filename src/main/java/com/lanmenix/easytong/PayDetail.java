/*
 * Shows one transaction's details, all read from string extras of the launching intent: status,
 * wallet, amount, merchant, item name and time. onCreate stores the intent before initViews reads
 * it, and sets the title afterwards.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

/**
 * 显示交易详细信息界面。
 */
public class PayDetail extends BaseActivity {

	private Intent detailIntent;

	private void initViews() {

		TextView statusText = (TextView) findViewById(R.id.pay_detail_status);
		TextView moneyText = (TextView) findViewById(R.id.pay_detail_money);
		TextView merchantText = (TextView) findViewById(R.id.pay_detail_merchant);
		TextView nameText = (TextView) findViewById(R.id.pay_detail_name);
		TextView timeText = (TextView) findViewById(R.id.pay_detail_opt_time);
		TextView endPrompt = (TextView) findViewById(R.id.pay_detail_End_prompt);
		TextView walletNameText = (TextView) findViewById(R.id.pay_detail_wallet);

		String status = detailIntent.getStringExtra("Status");
		statusText.setText(status);
		// The closing prompt is the status minus its first character, followed by the
		// R.string.time text. For example, a four-character status yields its last three
		// characters plus that text.
		endPrompt.setText(status.substring(1) + getString(R.string.time));

		walletNameText.setText(detailIntent.getStringExtra("WalletName"));
		moneyText.setText(detailIntent.getStringExtra("ItemMoney"));
		merchantText.setText(detailIntent.getStringExtra("BusinessName"));
		nameText.setText(detailIntent.getStringExtra("ItemName"));
		timeText.setText(detailIntent.getStringExtra("Time"));

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_detail);
		// Must be assigned before initViews, which reads every extra from it.
		detailIntent = getIntent();
		initViews();
		new ActivityHelper(this).setTitleText(getString(R.string.pay_detail));
	}

}
