/*
 * Lists app versions fetched from the getLastTerminalVersion endpoint and opens VersionDetail for
 * a tapped row. onResume starts task 1 each time the screen shows, runTask sends the request, and
 * onTaskSucceeded refills the shared list that the adapter displays. A failure shows the server's
 * message as a toast.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import app.ui.adapter.VersionAdapter;
import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 版本列表
 */
public class VersionList extends BaseActivity implements ItemListener,
        AdapterView.OnItemClickListener {

    private VersionAdapter adapter;
    /**
     * The adapter keeps this same list, so it is refilled in place; replacing the reference would
     * leave the adapter showing old rows.
     */
    private ArrayList<HashMap<String, String>> versionItems = new ArrayList<>();
    private ActivityHelper activityHelper;

    @Override
    public void onTaskFailed(int eventId) {
        if (eventId == 1) {
            String errMsg = activityHelper.getMessageText("/eusp-terminal-common-management/ent-tterminal-version/getLastTerminalVersion");
            ToastUtils.showShort(errMsg);
        }
    }

    @Override
    public void onTaskSucceeded(int eventId) {
        if (eventId == 1) {
            // Clearing first keeps repeated resumes from appending duplicate rows.
            versionItems.clear();
            activityHelper.loadArray("/eusp-terminal-common-management/ent-tterminal-version/getLastTerminalVersion", versionItems);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean runTask(int eventId) {
        // Only id 1 is handled; any other id returns false.
        boolean isOpen = false;
        if (eventId == 1) {
            String data = ApiRequest.buildCountParams(StatEvents.eventVersion, "10");
            isOpen = activityHelper.checkSecureFlag("https://gateway.college.example",
                    "/eusp-terminal-common-management/ent-tterminal-version/getLastTerminalVersion", data);
        }
        return isOpen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.version_list);
        adapter = new VersionAdapter(this, versionItems);
        activityHelper = new ActivityHelper(this);
        activityHelper.setTitleText("功能介绍");
        ListView versionListView = findViewById(R.id.list_version);
        versionListView.setAdapter(adapter);
        //设置listview监听器
        versionListView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //切换跳转页面
        Intent intent1 = new Intent(VersionList.this, VersionDetail.class);
        //传输数据
        intent1.putExtra("versionCode", versionItems.get(position).get("versionCode"));
        intent1.putExtra("versionInfo", versionItems.get(position).get("versionInfo"));
        startActivity(intent1);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from VersionDetail, so the list is reloaded
        // each time; activityHelper is already set because onCreate runs before onResume.
        activityHelper.startTask(VersionList.this, 1);
    }
}
