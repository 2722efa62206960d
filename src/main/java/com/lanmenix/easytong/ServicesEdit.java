/*
 * Edits which services appear on the home grid and in what order. selectedItems holds the grid
 * entries, at most 11, shown in a drag-sortable grid. allItems holds every saved service, each
 * marked "is_added" according to whether it appears in selectedItems. Adapter callbacks remove an
 * entry through onMapLoaded or add one through onMapUpdated, and each change updates that
 * service's flag. Confirm sends the grid's ids in their current order as task 1, and the screen
 * closes once the save succeeds.
 */
package com.lanmenix.easytong;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MyServiceAdapter2;
import app.adapter.ServiceGridAdapter;
import app.ui.listener.IndexListener;
import app.ui.listener.ItemListener;
import app.ui.listener.MapListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ToastUtils;
import com.lanmenix.widget.DragGridView;
import com.lanmenix.widget.ScrollViewForDrag;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity allows the user to edit his application services.
 */
public class ServicesEdit extends BaseActivity implements MapListener, IndexListener,
		AdapterView.OnItemLongClickListener, ItemListener {
	private DragGridView gridView;
	private MyServiceAdapter2 gridAdapter;
	private ServiceGridAdapter usedAdapter;
	private RecyclerView usedList;
	private ScrollViewForDrag scrollView;
	/**
	 * Grid entries in display order, never more than 11.
	 */
	private ArrayList<HashMap<String, String>> selectedItems = new ArrayList<>();
	/**
	 * Every saved service, each with "is_added" set to "1" or "0" depending on whether it is in
	 * selectedItems.
	 */
	private ArrayList<HashMap<String, String>> allItems = new ArrayList<>();
	private ActivityHelper helper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.services_edit);
		helper = new ActivityHelper(this);
		gridView = (DragGridView) findViewById(R.id.service_edit_grid_select);
		scrollView = (ScrollViewForDrag) findViewById(R.id.service_edit_scroll);
		gridAdapter = new MyServiceAdapter2(this, selectedItems, this);
		gridView.setAdapter(gridAdapter);
		gridView.setDragCallback(this);
		gridView.setOnItemLongClickListener(this);
		usedAdapter = new ServiceGridAdapter(this, allItems, this);
		usedList = (RecyclerView) findViewById(R.id.service_edit_used);
		GridLayoutManager manager = new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false);
		usedList.setLayoutManager(manager);
		usedList.setNestedScrollingEnabled(false);
		usedList.setAdapter(usedAdapter);
		// The grid must load first, because markAddedServices compares against selectedItems.
		loadGridServices();
		markAddedServices();
		usedAdapter.notifyDataSetChanged();
	}

	/**
	 * This method marks the service items that have already been selected as "added".
	 */
	private void markAddedServices() {
		allItems.clear();
		helper.loadServiceList("/eusp-terminal-management/api/v2/getServiceInfoDetailByTerminalRole", allItems);
		for (HashMap<String, String> item : allItems) {
			// Every flag is reset to 0, then set to 1 when any grid entry has the same
			// service_info_id. With grid ids 3 and 7, only those two services end up with "1".
			item.put("is_added", "0");
			for (HashMap<String, String> used : selectedItems) {
				if (used.get("service_info_id").equals(item.get("service_info_id"))) {
					item.put("is_added", "1");
				}
			}
		}
	}

	/**
	 * This method loads user-selected services and displays them in the GridView for editing.
	 */
	private void loadGridServices() {
		selectedItems.clear();
		ArrayList<HashMap<String, String>> services = new ArrayList<>();
		helper.loadArray("/eusp-terminal-management/syyysz/v2/getGrszsyyy", services);
		// Only when the selected list is not empty
		if (services.size() != 0) {
			// Add services one by one
			for (int i = 0; i < 11; i++) {
				if (services.size() > i) {
					selectedItems.add(services.get(i));
				}
			}
		}
		gridAdapter.notifyDataSetChanged();
	}

	/**
	 * This method builds the JSON string for saving the selected services.
	 *
	 * @param loginToken the login token for authentication purposes
	 * @return the JSON string for saving the selected services
	 */
	private String buildSaveJson(String loginToken) {
		JSONObject json = new JSONObject();
		JSONArray serviceArray = new JSONArray();
		try {
			// ids follow the order of selectedItems, so the grid order at confirm time is what
			// gets saved. The result has the form {"ids":[...],"login_token":...}.
			for (HashMap<String, String> map : selectedItems) {
				serviceArray.put(map.get("service_info_id"));
			}
			json.put("ids", serviceArray);
			json.put("login_token", loginToken);
		} catch (JSONException e) {
			// On JSONException the partly built object is still returned.
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void onIndexChanged(int index) {
		// Drag position changes are passed on to the scroll view, which starts and stops the drag.
		scrollView.startDrag(index);
	}

	@Override
	public void onIndexSelected(int index) {
		scrollView.stopDrag(index);
	}

	@Override
	public void onMapLoaded(HashMap<String, String> map) {
		// remove uses HashMap equality, so the first entry with the same keys and values is
		// removed.
		selectedItems.remove(map);
		gridAdapter.notifyDataSetChanged();
		// After removing one item, clear its added flag in the full service list
		updateAddedFlag(map, false);
		usedAdapter.notifyDataSetChanged();
	}

	/**
	 * This method updates the added flag of the given item in the already used services list.
	 *
	 * @param item  the item to be updated
	 * @param added whether the item is added to the grid view
	 */
	private void updateAddedFlag(HashMap<String, String> item, boolean added) {
		String type, checked;
		for (HashMap<String, String> map : allItems) {
			type = map.get("Type");
			// Only Type "1" entries are updated, matched by service_info_id, whereas
			// markAddedServices sets flags without checking Type.
			if (type.equals("1") && map.get("service_info_id").equals(item.get("service_info_id"))) {
				checked = added ? "1" : "0";
				map.put("is_added", checked);
			}
		}
	}

	@Override
	public void onMapUpdated(HashMap<String, String> map) {
		// If the initial data does not have empty space, it will not be added
		if (selectedItems.size() < 11) {
			selectedItems.add(map);
			gridAdapter.notifyDataSetChanged();
			updateAddedFlag(map, true);
			usedAdapter.notifyDataSetChanged();
		}
		else {
			// The toast says the home page shows only 11 apps and asks the user to adjust.
			helper.showToast("首页只显示11个应用，请调整");
		}
	}

	@Override
	public void onTaskFailed(int apiIndex) {
		if (apiIndex == 1) {
			// Dismisses the loading dialog that onClick opened. The screen stays open so the user
			// can retry.
			helper.dismissLoadingDialog();
			ToastUtils.showShort(helper.getMessageText("/eusp-terminal-management/syyysz/v2/addgrsyyy"));
		}
	}

	@Override
	public void onTaskSucceeded(int apiIndex) {
		if (apiIndex == 1) {
			helper.dismissLoadingDialog();
			finish();
		}
	}

	@Override
	public boolean runTask(int apiIndex) {
		String loginToken, params;
		boolean result = false;
		if (apiIndex == 1) {
			loginToken = helper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
			// The JSON body is encrypted before it is sent to the save path.
			params = ApiRequest.encryptParams(buildSaveJson(loginToken));
			result = helper.checkSecureValue("https://gateway.campus.example",
					"/eusp-terminal-management/syyysz/v2/addgrsyyy", params);
		}
		return result;
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.service_edit_cancel:
			finish();
			break;
		case R.id.service_edit_confirm:
			// The dialog stays up until onTaskSucceeded or onTaskFailed dismisses it.
			helper.showLoadingDialog();
			helper.startTask(this, 1);
		default:
			break;
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Start the drag operation
		gridView.beginDrag(position);
		// Returning false leaves the long click unconsumed.
		return false;
	}
}
