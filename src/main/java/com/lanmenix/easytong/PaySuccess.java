/*
 * Shows the payment success screen with four amounts read through ActivityHelper.getRemoteValue
 * under one key chosen from the intent. Back presses and clicks hand the screen to ResultNotifier.
 * onPressed, from PressListener, finishes it.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.ui.listener.PressListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ResultNotifier;

/**
 * 支付成功界面，显示交易金额详情
 */
public class PaySuccess extends BaseActivity implements PressListener, View.OnClickListener {

	private void initViews() {
		TextView titleText = (TextView) findViewById(R.id.title_second_text);
		TextView msgText = (TextView) findViewById(R.id.result_msg);
		TextView backText = (TextView)findViewById(R.id.title_second_back);
		titleText.setText(R.string.deal_detail);
		msgText.setText(R.string.pay_success);
		backText.setOnClickListener(this);
	}

	/**
	 * 点击返回键时交给 ResultNotifier 处理当前界面。
	 */
	@Override
	public void onBackPressed() {
		// super.onBackPressed runs first, and only then is ResultNotifier notified.
		super.onBackPressed();
		ResultNotifier.getInstance().notifyResult(this);
	}

	/**
	 * 点击该界面按钮时交给 ResultNotifier 处理当前界面。
	 */
	@Override
	public void onClick(View v) {
		// The clicked view's id is not checked; in initViews only the title back text registers
		// this listener.
		ResultNotifier.getInstance().notifyResult(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_success);
		ActivityHelper helper = new ActivityHelper(this);
		initViews();
		
		TextView payableMoney = (TextView) findViewById(R.id.pay_success_payable);
		TextView discountMoney = (TextView) findViewById(R.id.pay_success_discount);
		TextView serviceMoney = (TextView) findViewById(R.id.pay_success_manager);
		TextView realMoney = (TextView) findViewById(R.id.pay_success_real);
		
		Intent intent = getIntent();
		// "CategoryID" defaults to 2 when absent. A value of 2 selects the "QRPay" values, and any
		// other number selects "GetOrderByCode", so 1 reads the order-by-code amounts.
		int flag = intent.getIntExtra("CategoryID", 2);
		String key = "GetOrderByCode";
		if (flag == 2) {
			key = "QRPay";
		}
		// All four amounts use the same key, so they come from one stored response.
		payableMoney.setText(helper.getRemoteValue(key, "NeedMoney"));
		discountMoney.setText(helper.getRemoteValue(key, "Discount"));
		serviceMoney.setText(helper.getRemoteValue(key, "ManagerFee"));
		realMoney.setText(helper.getRemoteValue(key, "RealMoney"));

	}

	/**
	 * 关闭当前界面
	 */
	@Override
	public void onPressed() {
		this.finish();
	}

}
