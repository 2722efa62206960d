/*
 * Lets the user pick one saved account card and returns its list position to the caller. onCreate
 * loads the saved "GetAccCardInfo" list and shows each card's "CardName". A tap sets RESULT_OK
 * with the index in the "position" extra and finishes.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 扫码页面选择卡界面。
 */
public class QRCard extends BaseActivity implements AdapterView.OnItemClickListener {

	/**
	 * 
	 * 设置界面布局，加载已保存的账户卡列表。
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qr_card);
		ActivityHelper helper = new ActivityHelper(this);
		helper.setTitleText(getString(R.string.choose_card));
		ListView cardList = (ListView) findViewById(R.id.qr_card_list);
		ArrayList<HashMap<String, String>> accountList = new ArrayList<HashMap<String, String>>();
		helper.loadSavedList("GetAccCardInfo", accountList);

		// Only "CardName" is bound, into R.id.card_list_item_name of each card_list_item row.
		String[] keys = { "CardName" };
		int[] ids = { R.id.card_list_item_name };
		SimpleAdapter adapter = new SimpleAdapter(this, accountList,
				R.layout.card_list_item, keys, ids);
		cardList.setAdapter(adapter);
		cardList.setOnItemClickListener(this);

	}

	/**
	 * listView点击事件，获取用户选择的卡，并返回给调用界面。
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Intent intent = new Intent();
		// Only the row index is returned, so the caller must map it back onto a list in the same
		// saved order.
		intent.putExtra("position", position);
		setResult(RESULT_OK, intent);
		finish();
	}
}
