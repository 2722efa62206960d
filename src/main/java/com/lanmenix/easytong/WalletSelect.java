/*
 * Lists saved wallets so the user can pick one: onCreate loads the list named by the "Type" extra
 * through ActivityHelper, adds a display line to each row and binds the rows to a two-line list; a
 * tap finishes with RESULT_OK and the tapped row's position.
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
 * 选择钱包界面，列表来自 "Type" 指定的已保存接口数据，返回所选行号。
 */
public class WalletSelect extends BaseActivity implements AdapterView.OnItemClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wallet_select);
		ActivityHelper helper = new ActivityHelper(this);
		helper.setTitleText("选择钱包");
		ListView walletList = (ListView) findViewById(R.id.wallet_select_list);
		ArrayList<HashMap<String, String>> wallets = new ArrayList<HashMap<String, String>>();
		// 返回的行号对应调用界面读取的同一列表
		helper.loadSavedList(getIntent().getStringExtra("Type"), wallets);
		// 第二行显示钱包名和余额
		for (HashMap<String, String> wallet : wallets) {
			// Builds the second line from name and balance; a missing key shows as the text
			// "null", because string concatenation prints nulls that way.
			wallet.put("WalletInfo", wallet.get("WalletName") + "    余额：" + wallet.get("WalletMoney"));
		}
		// The keys feed the two text views of the platform's two-line item in order: CardName on
		// the top line, WalletInfo below it.
		String[] keys = { "CardName", "WalletInfo" };
		int[] ids = { android.R.id.text1, android.R.id.text2 };
		SimpleAdapter adapter = new SimpleAdapter(this, wallets,
				android.R.layout.simple_list_item_2, keys, ids);
		walletList.setAdapter(adapter);
		walletList.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		Intent intent = new Intent();
		intent.putExtra("position", position);
		setResult(RESULT_OK, intent);
		finish();
	}
}
