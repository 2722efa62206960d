package com.lanmenix.easytong;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.listener.PressListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ResultNotifier;

/**
 * 交易失败提示界面
 * 
 */
public class PayFailed extends BaseActivity implements PressListener,
		View.OnClickListener {

	private void initViews() {
		TextView backText = (TextView) findViewById(R.id.pay_failed_title_back);
		Button backButton = (Button) findViewById(R.id.pay_failed_back);
		// Both back controls share one handler, which does not check which view was clicked.
		backButton.setOnClickListener(this);
		backText.setOnClickListener(this);
	}

	/**
	 * 点击返回键时交给 ResultNotifier 处理当前界面。
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super finishes the activity first; then ResultNotifier notifies its observers, and
		// onPressed is the callback that closes it.
		ResultNotifier.getInstance().notifyResult(this);

	}

	/**
	 * 点击该界面按钮时交给 ResultNotifier 处理当前界面。
	 */
	@Override
	public void onClick(View v) {
		// Any click notifies ResultNotifier; the view id is ignored.
		ResultNotifier.getInstance().notifyResult(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_failed);
		initViews();
	}

	/**
	 * 关闭当前界面
	 */
	@Override
	public void onPressed() {
		this.finish();
	}

}
