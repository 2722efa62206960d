/*
 * Lists the current account's messages of one kind, chosen by the Type extra, with
 * pull-to-refresh, paging and keyword search. Types "1" and "2" load through task 1, type "3"
 * through task 2, and a search through task 5. runTask builds each request from the shared
 * startIndex, endIndex and totalCount, and onTaskSucceeded reads the response back into items.
 * reload resets paging and starts the right task, onTap asks for the next range, and the searching
 * flag decides whether that range continues the search. Tapping a row opens AdviceDetailActivity
 * or HandleDetailActivity, and a returned Mark triggers reload.
 */
package com.lanmenix.feedback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import app.adapter.HandleRecordAdapter;
import app.ui.listener.ItemListener;
import app.ui.listener.TapListener;

import com.lanmenix.easytong.BaseActivity;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.RequestBuilder;
import com.lanmenix.widget.LoadableListView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 建议展示类
 * 点击建议获取详细信息
 */
public class AdviceListActivity extends BaseActivity implements
        AdapterView.OnItemClickListener,
        ItemListener,
        TapListener,
        TextView.OnEditorActionListener,
        PtrHandler,
        View.OnClickListener,
        TextWatcher,
        SearchView.OnQueryTextListener {

    private ActivityHelper helper;
    private String accountNo;

    /**
     * startIndex and endIndex bound the record range sent with each request. reload sets them to 0
     * and 20, and each onTap moves them on by pageSize, capped at totalCount.
     */
    private int startIndex = 0;
    private int endIndex = startIndex;
    /**
     * Last AllRecSum reported by the server; onTap stops paging once startIndex passes it.
     */
    private int totalCount = 0;
    private int pageSize = 20;
    /**
     * Set once a search result arrives. onTap then fetches the next search range, and closing the
     * search bar while it is set reloads the normal list.
     */
    private boolean searching = false;

    /**
     * Rows of field maps filled from the saved responses; onItemClick reads MessageNum from them.
     */
    private ArrayList<HashMap<String, String>> items;
    private HandleRecordAdapter adapter;
    private EditText searchInput;
    private TextView searchBtn;
    private Button clearBtn;
    private LinearLayout searchLayout;
    private LoadableListView listView;
    private PtrClassicFrameLayout refreshLayout;

    //发起的类型
    private String type;

    /**
     * 初始化View
     */
    private void initViews() {
        listView = (LoadableListView) findViewById(R.id.lv_advice);
        items = new ArrayList<>();
        adapter = new HandleRecordAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnLoadingListener(this);
        searchLayout = (LinearLayout) findViewById(R.id.search_layout);
        searchInput = (EditText) findViewById(R.id.et_search);
        searchInput.setOnEditorActionListener(this);
        searchInput.addTextChangedListener(this);
        clearBtn = (Button) findViewById(R.id.bt_clear);
        searchBtn = (TextView) findViewById(R.id.bt_search);
        clearBtn.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.advice_list_refresh_layout);
        refreshLayout.setPtrHandler(this);
        // Titles are set only for the three known types; any other value leaves the title
        // unchanged.
        switch (type) {
            case "1":
                helper.setTitleText(getString(R.string.my_advice));
                break;
            case "2":
                helper.setTitleText(getString(R.string.my_complain));
                break;
            case "3":
                helper.setTitleText(getString(R.string.my_handle));
                break;
        }
    }

    /**
     * 开始数据加载，刷新
     */
    private void reload() {
        // Resets paging to the first range, clears the search state and the shown rows, then
        // requests the first range. Types "1" and "2" share task 1 because type itself goes into
        // that request; an unknown type starts nothing.
        startIndex = 0;
        endIndex = startIndex + pageSize;
        totalCount = 0;
        searching = false;
        items.clear();
        adapter.notifyDataSetChanged();
        switch (type) {
            case "1": // 我的建议
                helper.startTask(this, 1);
                break;
            case "2": // 我的吐槽
                helper.startTask(this, 1);
                break;
            case "3": // 我的处理
                helper.startTask(this, 2);
                break;
        }
    }

    /**
     * 设置搜索栏的开启与关闭
     */
    private void toggleSearch() {
        // Opening shows an empty, focused input, renames the button to cancel and toggles the soft
        // keyboard. Closing hides the bar, and only when search results are showing does it reload
        // the unfiltered list.
        if (searchLayout.getVisibility() == View.GONE) {
            searching = false;
            searchLayout.setVisibility(View.VISIBLE);
            searchInput.setText("");
            searchInput.setFocusable(true);
            searchInput.setFocusableInTouchMode(true);
            searchInput.requestFocus();
            searchBtn.setText(getString(R.string.cancel));
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } else {
            searchBtn.setText(getString(R.string.search));
            searchLayout.setVisibility(View.GONE);
            if (searching) {
                searching = false;
                reload();
            }
        }
    }

    /**
     * 查询开始
     */
    private void doSearch() {
        // Blank or whitespace-only input only shows a hint toast. Otherwise paging restarts at 0
        // to 20 with totalCount 0, and the current rows stay until task 5 succeeds and clears them
        // because startIndex is 0.
        helper.hideKeyboard(searchInput);
        if (!searchInput.getText().toString().trim().isEmpty()) {
            startIndex = 0;
            endIndex = startIndex + pageSize;
            totalCount = 0;
            helper.showLoadingDialog();
            helper.startTask(this, 5);
        } else {
            helper.showToast(getString(R.string.et_hint_content));
        }
    }


    @Override
    public void afterTextChanged(Editable s) {
        // The clear button shows only while the trimmed text is non-empty.
        if (searchInput.getText().toString().trim().isEmpty()) {
            clearBtn.setVisibility(View.GONE);
        } else {
            clearBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTaskFailed(int id) {
        // Only the search shows a loading dialog, so only task 5 dismisses one. Every failure ends
        // the pull-to-refresh and hides the load-more footer.
        switch (id) {
            case 1:
            case 2:
                helper.showStoredToast();
                break;
            case 5:
                helper.showStoredToast();
                helper.dismissLoadingDialog();
                break;
        }
        refreshLayout.refreshComplete();
        listView.hideFooter();
    }

    @Override
    public void onTap() {
        // Moves to the range after the last end. Example with totalCount 35: after reload the
        // range is 0 to 20; a tap gives 21 to 35, because 40 is capped at 35; the next tap sets
        // startIndex 36, which is above 35, so the footer is hidden and nothing is requested.
        startIndex = endIndex + 1;
        if (startIndex > totalCount) {
            listView.hideFooter();
            return;
        }
        endIndex += pageSize;
        if (endIndex > totalCount) {
            endIndex = totalCount;
        }
        // While search results are shown, the next range repeats the search with the current
        // input.
        if (searching) {    // 搜索结果的下一页
            helper.startTask(this, 5);
            return;
        }
        // The title is reset to match type, and the task follows the same choice as in reload.
        switch (type) {
            case "1":   // 我的建议
                helper.setTitleText(getString(R.string.my_advice));
                helper.startTask(this, 1);
                break;
            case "2":  // 我的吐槽
                helper.setTitleText(getString(R.string.my_complain));
                helper.startTask(this, 1);
                break;
            case "3":
                helper.setTitleText(getString(R.string.my_handle));
                helper.startTask(this, 2);
                break;
        }
    }


    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        reload();
    }

    @Override
    public void onTaskSucceeded(int id) {
        // During a pull-to-refresh the rows are cleared here, so the new response replaces them
        // rather than adding to them.
        if (refreshLayout.isRefreshing()) {
            items.clear();
        }
        switch (id) {
            case 1:
                // AllRecSum becomes the total that onTap pages against; it is parsed as a decimal
                // integer.
                totalCount = Integer.parseInt(helper.getRemoteValue("GetSpitMessages", "AllRecSum"));
                // The saved GetSpitMessages list is loaded into items; an empty result shows a
                // toast instead of refreshing the adapter.
                helper.loadSavedList("GetSpitMessages", items);
                refreshLayout.refreshComplete();
                if (items.size() != 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    helper.showToast(getString(R.string.no_advice_data));
                }
                break;
            case 2:
                // Same handling as task 1, using the GetPendingSpitMessages response for the
                // handling list.
                totalCount = Integer.parseInt(helper.getRemoteValue("GetPendingSpitMessages", "AllRecSum"));
                helper.loadSavedList("GetPendingSpitMessages", items);
                refreshLayout.refreshComplete();
                if (items.size() != 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    helper.showToast(getString(R.string.no_handle_data));
                }
                break;
            case 5:
                helper.dismissLoadingDialog();
                // A first search range, with startIndex 0, replaces the rows; later ranges keep
                // them. The case then falls through to default for the adapter refresh and the end
                // of the pull-to-refresh.
                if (startIndex == 0) items.clear();
                totalCount = Integer.parseInt(helper.getRemoteValue("querySpitMessageByCondition", "AllRecSum"));
                if (totalCount == 0) {
                    helper.showToast(getString(R.string.no_search_data));
                    searching = false;
                }
                searching = true;
                helper.loadSavedList("querySpitMessageByCondition", items);
                // 继续执行下面的刷新
            default:
                adapter.notifyDataSetChanged();
                refreshLayout.refreshComplete();
        }
        // Hiding the footer after every success lets the list offer the next load again.
        listView.hideFooter();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Uses the pull-to-refresh library's default test of whether the content can be pulled
        // down.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
    }

    @Override
    public boolean runTask(int id) {
        // Builds the request for the task id from the current paging fields, so reload, doSearch
        // and onTap must set them before startTask. The numbers are sent as decimal strings, and
        // the returned flag goes back to the task runner.
        String request = null;
        boolean exist = false;
        switch (id) {
            // 我的建议/吐槽  类型1：建议  2：吐槽
            case 1:
                request = RequestBuilder.buildMessageListRequest(type, accountNo, "" + startIndex, "" + endIndex, "" + totalCount);
                exist = helper.checkLocalValueWithKey("https://tc.school.example/tcxt_web_app/", "GetSpitMessages", request);
                break;
            // 我的处理
            case 2:
                request = RequestBuilder.buildRecordSumRequest(accountNo, "" + startIndex, "" + endIndex, "" + totalCount);
                exist = helper.checkLocalValueWithKey("https://tc.school.example/tcxt_web_app/", "GetPendingSpitMessages", request);
                break;
            // 搜索建议
            case 5:
                // The trimmed input is read when the request is built, so later ranges use
                // whatever text is in the box at that moment.
                String content = searchInput.getText().toString().trim();
                request = RequestBuilder.buildQueryRequest(accountNo, content, "" + startIndex, "" + endIndex, "" + totalCount);
                exist = helper.checkLocalValueWithKey("https://tc.school.example/tcxt_web_app/", "querySpitMessageByCondition", request);
                break;
        }
        return exist;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 3 and 4 are the ones onItemClick uses. A reload happens only on RESULT_OK with a
        // non-null Mark; AdviceDetailActivity sets Mark to its grade, which is null unless a
        // comment was submitted.
        switch (requestCode) {
            case 3: // 详情页面
                if (resultCode == RESULT_OK) {
                    if (data == null) return;
                    String status = data.getStringExtra("Mark");
                    if (status == null) return;
                    reload();
                }
                break;
            case 4: // 处理详情
                if (resultCode == RESULT_OK) {
                    if (data == null) return;
                    String status = data.getStringExtra("Mark");
                    if (status == null) return;
                    reload();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_search:    // 开启关闭搜索功能
                toggleSearch();
                break;
            case R.id.bt_clear: // 删除关键字
                // Clearing the text fires afterTextChanged, which hides this button again.
                searchInput.setText("");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice_list);
        helper = new ActivityHelper(this);
        // accountNo and type must be set before initViews and reload, because both read type and
        // every request sends accountNo.
        accountNo = helper.getDataField("/eusp-unify-terminal/app-user/userInfo", "etong_acc_no");
        Intent intent = getIntent();
        type = intent.getStringExtra("Type");
        initViews();
        reload();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action starts a search; other actions return false for
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            doSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions outside items and double taps are ignored. Types "1" and "2" open the detail
        // with code 3 and pass Type on for its title, while "3" opens HandleDetailActivity with
        // code 4.
        if (position >= items.size() || helper.isDoubleClick()) return;
        Intent intent;
        String messageNum = items.get(position).get("MessageNum");
        switch (type) {
            case "1": // 建议
            case "2": // 吐槽
                intent = new Intent(this, AdviceDetailActivity.class);
                intent.putExtra("Type", type);
                intent.putExtra("MessageNum", messageNum);
                startActivityForResult(intent, 3);
                break;
            case "3": // 处理
                intent = new Intent(this, HandleDetailActivity.class);
                intent.putExtra("MessageNum", messageNum);
                startActivityForResult(intent, 4);
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false leaves the query event to the SearchView's default handling.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
