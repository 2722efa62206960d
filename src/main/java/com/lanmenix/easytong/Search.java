/*
 * Searches the app's services in two ways. Each edit of the search box starts task 1, which sends
 * the trimmed keyword to a remote search and fills the result list from its saved response.
 * Tapping a recommended or history item instead filters the locally saved service list by name.
 * Tapping a result stores its name in the SQLite table searchHis, duplicates skipped, and hands
 * the result list to ServiceItemDispatcher. History is read back into historyItems for a
 * four-column grid, and one database helper is opened on demand and closed in onDestroy.
 */
package com.lanmenix.easytong;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SearchResultAdapter;
import app.adapter.TextItemAdapter;
import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.DatabaseHelper;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.StringUtils;
import com.lanmenix.utility.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This activity allows users to search for app services
 */
public class Search extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TextWatcher,
		ItemListener {
	// Search result list
	private ArrayList<HashMap<String, String>> resultItems;
	// Recommended service list
	private ArrayList<HashMap<String, String>> commonItems;
	// Search keywords saved
	private ArrayList<HashMap<String, String>> historyItems;
	/**
	 * Bound to resultItems, which both the remote search and the local filter overwrite.
	 */
	private SearchResultAdapter resultAdapter; // Adapter for search results
	private TextItemAdapter historyAdapter, commonAdapter;
	// EditText input keyword
	private EditText searchInput;
	// Search keywords
	private String keyword;
	// Layout for clearing search history
	private LinearLayout clearLayout;
	// ListView for showing search result
	private ListView resultList;
	/**
	 * Shown only when a non-empty search finds nothing; afterTextChanged hides it for an empty
	 * keyword.
	 */
	private LinearLayout emptyLayout;
	private ActivityHelper helper;
	private ServiceItemDispatcher serviceDispatcher;
	/**
	 * Created on first use by openDatabase and closed in onDestroy. All history reads and writes
	 * go through it.
	 */
	private SQLiteOpenHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// Initialize component attributes
		helper = new ActivityHelper(this);
		resultItems = new ArrayList<>();
		commonItems = new ArrayList<>();
		historyItems = new ArrayList<>();

		TextView cancel = (TextView) findViewById(R.id.title_back);
		clearLayout = (LinearLayout) findViewById(R.id.search_ll_clear);
		clearLayout.setOnClickListener(this);
		cancel.setOnClickListener(this);
		searchInput = (EditText) findViewById(R.id.search_et);
		searchInput.addTextChangedListener(this);
		searchInput.setFocusable(true);
		searchInput.setFocusableInTouchMode(true);
		resultList = (ListView) findViewById(R.id.search_lv);
		resultList.setOnItemClickListener(this);
		emptyLayout = (LinearLayout) findViewById(R.id.search_ll_none);
		RecyclerView recommend = (RecyclerView) findViewById(R.id.search_rv_common);
		RecyclerView history = (RecyclerView) findViewById(R.id.search_rv_his);
		// Load recommended services and search history
		helper.loadArray("/eusp-terminal-management/api/getRecommendService", commonItems);
		loadHistory();
		// Set data source
		commonAdapter = new TextItemAdapter(this, commonItems, R.layout.search_common_item, new String[] { "service_name" },
				new int[] { R.id.search_tv_common_item });
		historyAdapter = new TextItemAdapter(this, historyItems, R.layout.search_his_item, new String[] { "HisSearch" },
				new int[] { R.id.search_tv_his_item });
		recommend.setAdapter(commonAdapter);
		history.setAdapter(historyAdapter);
		// Define 4-column display
		GridLayoutManager recommendManager = new GridLayoutManager(this, 4);
		GridLayoutManager historyManager = new GridLayoutManager(this, 4);
		recommend.setLayoutManager(recommendManager);
		// Four spans, with both spacing values set to 4 dp converted to pixels for this device.
		recommend.addItemDecoration(new GridSpacingDecoration(4, ActivityHelper.dpToPx(this, 4.0F),
				ActivityHelper.dpToPx(this, 4.0F)));
		history.setLayoutManager(historyManager);
		history.addItemDecoration(new GridSpacingDecoration(4, ActivityHelper.dpToPx(this, 4.0F),
				ActivityHelper.dpToPx(this, 4.0F)));
		// Define commonAdapter item click
		CommonClickListener commonClickListener = new CommonClickListener();
		commonAdapter.setClickListener(commonClickListener);
		// Define historyAdapter item click
		HistoryClickListener historyClickListener = new HistoryClickListener();
		historyAdapter.setClickListener(historyClickListener);
		// Show search results
		resultAdapter = new SearchResultAdapter(this,
				resultItems, R.layout.search_item, new String[] { "app_icon_url", "service_name" },
				new int[] { R.id.search_result_img, R.id.search_result_name });
		resultList.setAdapter(resultAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		searchInput.requestFocus();
		// The keyboard is requested once, 500 ms after the field takes focus, from a Timer task.
		new Timer().schedule(new TimerTask() {
			@Override
			public void run() {
				helper.showKeyboard(searchInput);
			}
		}, 500);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Quit
		case R.id.title_back:
			finish();
			break;
		// Clear
		case R.id.search_ll_clear:
			clearHistory();
			break;
		default:
			break;
		}
	}

	/**
	 * This method clears the search history from the local SQLite database.
	 */
	private void clearHistory() {
		SQLiteDatabase db = openDatabase(this, false);
		// A null where clause deletes every row. The reload then empties historyItems before the
		// adapter refreshes.
		db.delete("searchHis", null, null);
		loadHistory();
		historyAdapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The tapped result's name is saved as history before dispatch, and a new dispatcher over
		// the current results is built on each tap.
		saveHistory(resultItems.get(position).get("service_name"));
		serviceDispatcher = new ServiceItemDispatcher(this, resultItems);
		serviceDispatcher.onServiceSelected(position);
	}

	/**
	 * This method saves a search item to the local SQLite database.
	 *
	 * @param target the search item to be saved
	 */
	private void saveHistory(String target) {
		SQLiteDatabase db = openDatabase(this, true);
		// Check for duplicates
		Cursor cursor = db.query("searchHis", new String[] { "HisSearch" }, "HisSearch=?", new String[] { target },
				null, null, null, null);
		if (cursor.getCount() != 0) {
			cursor.close();
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put("HisSearch", target);
		db.insert("searchHis", null, cv);
		cursor.close();
	}

	/**
	 * This method loads the search history items from the local SQLite database.
	 */
	private void loadHistory() {
		// Cleared first, so an empty table leaves an empty list rather than stale entries.
		historyItems.clear();
		SQLiteDatabase db = openDatabase(this, false);
		// 记录指针
		Cursor cursor = null;
		try {
			cursor = db.query("searchHis", new String[] { "HisSearch" }, null, null, null, null,
					null);
			if (cursor.getCount() == 0) {
				cursor.close();
				return;
			}
			// Get the number of columns
			int count = cursor.getColumnCount();
			// Loop over all records
			if (cursor.moveToFirst()) {
				do {
					HashMap<String, String> map = new HashMap<>();
					// Loop over the data for each column
					for (int i = 0; i < count; i++) {
						map.put(cursor.getColumnName(i), cursor.getString(cursor.getColumnIndex("HisSearch")));
					}
					// Add to list
					historyItems.add(map);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			if (cursor != null) {
				cursor.close();
			}
			e.printStackTrace();
		}
	}

	/**
	 * This method opens and returns a SQLiteDatabase object from a DatabaseHelper instance.
	 *
	 * @param context  the context to use
	 * @param writable whether to open the database in writable mode
	 * @return the SQLiteDatabase object
	 */
	private SQLiteDatabase openDatabase(Context context, boolean writable) {
		// context is used only when the helper is first created; later calls reuse the same
		// helper.
		if (dbHelper == null)
			dbHelper = new DatabaseHelper(context);
		return writable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dbHelper != null)
			dbHelper.close();
	}

	/**
	 * This method filters the stored service list by the given keyword into resultItems.
	 *
	 * @param keyword the keyword to search for
	 */
	private void search(String keyword) {
		// An empty keyword hides the list and leaves emptyLayout as it was.
		if ("".equals(keyword)) {
			resultList.setVisibility(View.GONE);
			return;
		}
		resultItems.clear();
		ArrayList<HashMap<String, String>> totalItems = new ArrayList<>();
		// Filtering reads the full saved service list on every call; it does not use the remote
		// search.
		helper.loadServiceList("/eusp-terminal-management/api/v2/getServiceInfoDetailByTerminalRole", totalItems);
		for (HashMap<String, String> item : totalItems) {
			String name = item.get("service_name");
			String type = item.get("Type");
			// Keeps items whose name contains the keyword as a case-sensitive substring and whose
			// Type is 1. An empty Type is skipped before parseInt. For keyword "Card", "Card
			// top-up" with Type "1" matches, but "card top-up" does not.
			if (name.contains(keyword) && !StringUtils.isEmpty(type) && Integer.parseInt(type) == 1) {
				resultItems.add(item);
			}
		}
		if (resultItems.size() > 0) {
			// 有结果
			resultList.setVisibility(View.VISIBLE);
			resultAdapter.notifyDataSetChanged();
		}
		else {
			// No result
			resultList.setVisibility(View.GONE);
		}
		// After a non-empty search exactly one of the result list and the empty hint is visible.
		emptyLayout.setVisibility(resultItems.size() > 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Click listener for recommended service items
	 */
	private class CommonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The position comes from the view's tag, which must hold an Integer index into
			// commonItems.
			int position = (Integer) v.getTag();
			// Runs the local filter, not the remote task, and does not change the text in
			// searchInput.
			search(commonItems.get(position).get("service_name"));
		}
	}

	/**
	 * Click listener for search history items
	 */
	private class HistoryClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			// Reuses a stored keyword for the same local filter.
			search(historyItems.get(position).get("HisSearch"));
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) { // Search
		// Kept in a field because runTask reads it later when it builds the request.
		keyword = searchInput.getText().toString().trim();
		if ("".equals(keyword)) {
			// For empty input the list is shown but empty and the hint is hidden, so neither
			// results nor "no result" appear.
			resultItems.clear();
			resultList.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			resultAdapter.notifyDataSetChanged();
			return;
		}
		// Every non-empty edit starts its own remote search.
		helper.startTask(this, 1);
	}

	@Override
	public void onTaskFailed(int apiIndex) {
		if (apiIndex == 1) {
			// Shows the message text stored for the search path.
			ToastUtils.showShort(helper.getMessageText("/eusp-terminal-management/api/v2/selectFroAppSearch"));
		}
	}

	@Override
	public void onTaskSucceeded(int apiIndex) {
		if (apiIndex == 1) {
			resultItems.clear();
			// The remote results replace the list, and visibility follows the same rule as search.
			helper.loadArray("/eusp-terminal-management/api/v2/selectFroAppSearch", resultItems);
			if (resultItems.size() > 0) {
				// 有结果
				resultList.setVisibility(View.VISIBLE);
				resultAdapter.notifyDataSetChanged();
			}
			else {
				// No result
				resultList.setVisibility(View.GONE);
			}
			emptyLayout.setVisibility(resultItems.size() > 0 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public boolean runTask(int apiIndex) {
		boolean result = false;
		if (apiIndex == 1) {
			// The request carries the login token from the saved login response, the keyword and
			// StatEvents.eventVersion.
			String loginToken = helper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
			String params = ApiRequest.buildSearchParams(keyword,
					StatEvents.eventVersion, loginToken);
			result = helper.checkSecureValue("https://gateway.campus.example",
					"/eusp-terminal-management/api/v2/selectFroAppSearch", params);
		}
		return result;
	}
}
