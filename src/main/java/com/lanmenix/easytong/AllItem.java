/*
 * Lists every service in a four-column vertical grid split into sections, with a horizontal strip
 * of radio-button tabs, one per section header, kept in step with the grid both ways. Items whose
 * Type is "0" are headers. buildTabs turns each header into a tab tagged with its grid index,
 * checking a tab scrolls the grid there through scrollGridTo, and scrolling the grid by hand picks
 * the matching tab through selectTab. Task 1 loads recently used services into a GridView, and
 * task 2 loads saved home-page services, of which at most five are shown. Both tasks run on every
 * onResume.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HomeServiceAdapter;
import app.adapter.HomeServiceAdapter2;
import app.adapter.MyServiceAdapter;
import app.log.Log;
import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.StatEvents;
import com.lanmenix.utility.ServiceItemDispatcher;
import com.lanmenix.utility.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AllItem extends BaseActivity implements ItemListener {
    private ActivityHelper apiHelper;
    private RecyclerView allGrid, mainPageRecycler;
    private HorizontalScrollView tabScroll;
    private RadioGroup tabGroup;
    private MyServiceAdapter mainPageAdapter;
    private ServiceItemDispatcher itemClickHandler;
    private HomeServiceAdapter2 usedAdapter;
    /**
     * Name of the tab treated as selected. It is compared with tab text to ignore repeated checks,
     * and selectTab uses it to work out how far the strip must move.
     */
    private String currentTab;
    /**
     * Header names in tab order, so index i here is also child i of tabGroup.
     */
    private List<String> tabNames = new ArrayList<>();
    private GridLayoutManager gridLayoutManager;

    /**
     * A tabWidth of 0 means not yet measured. pendingScrollPosition is the grid index a smooth
     * scroll is heading to while pendingScroll is true.
     */
    private int tabWidth = 0, pendingScrollPosition = 0;
    /**
     * userScrolling is true while the grid is dragging or settling, and only then does onScrolled
     * update the tab.
     */
    private boolean pendingScroll = false, userScrolling = false;

    /**
     * Each map is one service. Grid items carry Type and service_name keys, and a Type of "0"
     * marks a section header.
     */
    private ArrayList<HashMap<String, String>> gridItems = new ArrayList<HashMap<String, String>>(),
            usedItems = new ArrayList<HashMap<String, String>>(),
            mainPageItems = new ArrayList<HashMap<String, String>>();

    @Override
    public void onTaskFailed(int apiId) {
        switch (apiId) {
            case 1:
                String message = apiHelper.getMessageText("/eusp-terminal-management/fwjl/v2/grjqfwfwjl");
                ToastUtils.showShort(message);
                break;
            case 2:
                message = apiHelper.getMessageText("/eusp-terminal-management/syyysz/v2/getGrszsyyy");
                ToastUtils.showShort(message);
                break;
        }
    }

    @Override
    public void onTaskSucceeded(int apiId) {
        switch (apiId) {
            case 1:
                // Cleared and refilled in place rather than replaced, because this same list
                // object was given to usedAdapter and itemClickHandler in onCreate.
                usedItems.clear();
                apiHelper.loadArray("/eusp-terminal-management/fwjl/v2/grjqfwfwjl", usedItems);
                usedAdapter.notifyDataSetChanged();
                break;
            case 2:
                loadMainPageItems();
                break;
        }
    }

    @Override
    public boolean runTask(int apiId) {
        switch (apiId) {
            case 1:
                String request = apiHelper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
                request = ApiRequest.buildTerminalAuthParams(StatEvents.eventVersion, request);
                return apiHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-management/fwjl/v2/grjqfwfwjl", request);
            case 2:
                request = ApiRequest.buildTerminalQueryParams("1");
                return apiHelper.checkSecureFlag("https://gateway.campus.example", "/eusp-terminal-management/syyysz/v2/getGrszsyyy", request);
            default:
                return false;
        }
    }

    /**
     * Keeps at most the first five saved items: eight saved give items 0 to 4, three give all
     * three, and none leaves the list empty. The adapter is notified in every case, so stale items
     * disappear.
     */
    private void loadMainPageItems() {
        mainPageItems.clear();
        ArrayList<HashMap<String, String>> savedItems = new ArrayList<>();
        apiHelper.loadArray("/eusp-terminal-management/syyysz/v2/getGrszsyyy", savedItems);
        if (savedItems.size() != 0) {
            for (int i = 0; i < 5; i++) {
                if (savedItems.size() > i) {
                    mainPageItems.add(savedItems.get(i));
                }
            }
        }
        mainPageAdapter.notifyDataSetChanged();
    }

    /**
     * A check change reaches both the button losing the check and the one gaining it. isChecked
     * filters out the first, and the name comparison skips a tab that is already current. The tag
     * holds the header's grid index set in buildTabs.
     */
    private CompoundButton.OnCheckedChangeListener tabCheckListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            try {
                int targetIndex = (Integer) buttonView.getTag();
                String selectedTab = buttonView.getText().toString();
                if (!currentTab.equals(selectedTab) && isChecked) {
                    currentTab = selectedTab;
                    scrollGridTo(targetIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            try {
                // Only scrollGridTo sets this, for a target below the visible range. The smooth
                // scroll ends with the item merely on screen, so once idle, scrolling by its top
                // offset lifts it to the top edge. If the item is not laid out, nothing more
                // happens.
                if (pendingScroll && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 到这里就已经滑到底
                    pendingScroll = false;
                    View targetChild = gridLayoutManager.findViewByPosition(pendingScrollPosition);
                    if (targetChild != null) {
                        // 向上滑动指定距离
                        recyclerView.scrollBy(0, targetChild.getTop());
                    }
                }
                // Settling also covers a fling and a smooth scroll started from a tab, so
                // onScrolled can move the tab during those as well.
                userScrolling = (newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            if (userScrolling) {
                // The current section is the last header at or before the first visible item. With
                // headers at 0 and 9 and item 12 first visible, the loop over 0 to 12 ends with
                // the name of item 9. A position of 0 or -1 leaves the tab unchanged.
                int position = gridLayoutManager.findFirstVisibleItemPosition();
                Log.debug("scroll position:" + position);
                if (position > 0) {
                    String type = "";
                    String newTab = "";
                    for (int i = 0; i < position + 1; i++) {
                        type = gridItems.get(i).get("Type").toString();
                        Log.debug("type:" + type);
                        if (type.equals("0")) {
                            newTab = gridItems.get(i).get("service_name").toString();
                            Log.debug("newTab:" + newTab);
                        }
                    }
                    selectTab(newTab);
                }
            }
        }

    };

    /**
     * Assumes equal-width tabs, so a 1200 px group with six tabs gives 200. While the group is
     * missing, empty or not yet measured the result is 0, and a 0 is not kept, so the next call
     * measures again.
     */
    private int getTabWidth() {
        if (tabWidth == 0) {
            if (tabGroup == null || tabGroup.getChildCount() == 0) return 0;
            tabWidth = tabGroup.getWidth() / tabGroup.getChildCount();
        }
        return tabWidth;
    }

    /**
     * Creates one tab per header in grid order and leaves currentTab at the last header's name.
     * With two or more headers, checking the first tab afterwards therefore goes through
     * tabCheckListener. In onCreate the grid has no laid-out items yet, so scrollGridTo finds -1
     * and returns.
     */
    private void buildTabs() {
        try {
            if (gridItems == null || gridItems.size() <= 0) {
                return;
            }
            int spacing = ActivityHelper.dpToPx(this, 10);
            HashMap<String, String> item = null;
            int count = gridItems.size();
            for (int i = 0; i < count; i++) {
                item = gridItems.get(i);
                if (item.get("Type").equals("0")) {
                    currentTab = item.get("service_name");
                    tabNames.add(currentTab);
                    // 标题数据
                    RadioButton rbTab = new RadioButton(this);
                    // The radio circle and background are removed so only the text and the
                    // drawable below it show, with 10 dp of padding on each side.
                    rbTab.setPadding(spacing, 0, spacing, 0);
                    rbTab.setButtonDrawable(null);
                    rbTab.setBackground(null);
                    rbTab.setGravity(Gravity.CENTER);
                    rbTab.setText(currentTab);
                    // The tag is the header's index in gridItems, not the tab's index, and
                    // tabCheckListener scrolls the grid to it.
                    rbTab.setTag(Integer.valueOf(i));
                    rbTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    try {
                        rbTab.setTextColor(getResources().getColorStateList(R.color.bg_block_text));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    rbTab.setCompoundDrawablesWithIntrinsicBounds(null, null, null, getResources().getDrawable(R.drawable.bg_block_tab));
                    rbTab.setCompoundDrawablePadding(15);
                    rbTab.setOnCheckedChangeListener(tabCheckListener);
                    tabGroup.addView(rbTab);
                }
            }
            ((RadioButton) tabGroup.getChildAt(0)).setChecked(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one of three moves by where the target sits against the visible range. At or above the
     * first visible item, scrollToPosition jumps to it. At or past the last visible item, a smooth
     * scroll runs and scrollListener finishes the alignment when it goes idle. Otherwise the item
     * is on screen: with items 4 to 15 visible and a target of 8, scrolling by item 8's top puts
     * it at the top edge.
     */
    private void scrollGridTo(int targetPosition) {
        int firstVisible = gridLayoutManager.findFirstVisibleItemPosition();
        int lastVisible = gridLayoutManager.findLastVisibleItemPosition();
        Log.debug("checked position:" + targetPosition);
        // -1 means no item is laid out, as before the first layout.
        if (firstVisible == -1 || lastVisible == -1) {
            return;
        }
        if (targetPosition <= firstVisible) {
            Log.debug("scroll to first");
            gridLayoutManager.scrollToPosition(targetPosition);
        } else if (targetPosition >= lastVisible) {
            Log.debug("scroll to end");
            pendingScroll = true;
            pendingScrollPosition = targetPosition;
            gridLayoutManager.smoothScrollToPosition(allGrid, null, targetPosition);
        } else {
            Log.debug("scroll to middle");
            int offset = targetPosition - gridLayoutManager.findFirstVisibleItemPosition();
            if (offset <= 0 || offset >= gridItems.size()) {
                return;
            }
            View targetChild = gridLayoutManager.findViewByPosition(targetPosition);
            int top = targetChild.getTop();
            allGrid.scrollBy(0, top);
        }
    }

    /**
     * Moves the strip by whole tab widths from the current tab to the target. From index 1 to
     * index 3 with 200 px tabs, it scrolls by 400. currentTab is updated even when the target is
     * not a tab name.
     */
    private void selectTab(String targetTab) {
        try {
            Log.debug("currentTab:" + currentTab);
            int currentPosition = tabNames.indexOf(currentTab);
            Log.debug("currentPosition:" + currentPosition);
            int targetPosition = tabNames.indexOf(targetTab);
            Log.debug("targetPosition:" + targetPosition);
            currentTab = targetTab;
            if (targetPosition != -1) {
                //滑动距离
                int scrollX = (targetPosition - currentPosition) * getTabWidth();
                Log.debug("scroll x:" + scrollX);
                RadioButton rbTab = (RadioButton) tabGroup.getChildAt(targetPosition);
                // The listener is detached while checking, so the check does not call scrollGridTo
                // and pull the grid against the scroll that caused it.
                rbTab.setOnCheckedChangeListener(null);
                rbTab.setChecked(true);
                rbTab.setOnCheckedChangeListener(tabCheckListener);
                tabScroll.scrollBy(scrollX, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.all_item_back:
                this.finish();
                return;
            case R.id.all_item_search:
                // The search click is recorded only for a logged-in user, but the search screen
                // opens either way.
                if (apiHelper.isLoggedIn()) {
                    itemClickHandler.recordTerminal(StatEvents.searchClickEventName, StatEvents.searchClickEventTitle);
                }
                intent = new Intent(this, Search.class);
                break;
            case R.id.all_item_edit:
                intent = new Intent(this, ServicesEdit.class);
                break;
            default:
                break;
        }
        if (intent != null) {
            this.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.all_item);
        apiHelper = new ActivityHelper(this);
        apiHelper.setTitleText("全部应用");
        // The dispatcher gets usedItems, the list behind the recently used grid whose clicks it
        // handles.
        itemClickHandler = new ServiceItemDispatcher(this, usedItems);
        allGrid = (RecyclerView) this.findViewById(R.id.all_item_grid);
        mainPageRecycler = (RecyclerView) this.findViewById(R.id.all_item_main_page_app);
        // Four columns. scrollGridTo and the scroll listener read positions through this manager.
        gridLayoutManager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        allGrid.setLayoutManager(gridLayoutManager);
        // gridItems must be filled before the adapter and buildTabs read it.
        apiHelper.loadServiceList("/eusp-terminal-management/api/v2/getServiceInfoDetailByTerminalRole", gridItems);
        GridLayoutManager mainPageLayoutManager = new GridLayoutManager(this, 5, GridLayoutManager.HORIZONTAL, false);
        mainPageRecycler.setLayoutManager(mainPageLayoutManager);
        mainPageAdapter = new MyServiceAdapter(this, mainPageItems);
        mainPageRecycler.setAdapter(mainPageAdapter);
        // Called before task 2 has run in this activity, so it shows whatever the helper returns
        // for that path at this point, and task 2 later refreshes it.
        loadMainPageItems();
        HomeServiceAdapter adapter = new HomeServiceAdapter(this, gridItems);
        allGrid.setAdapter(adapter);
        allGrid.addOnScrollListener(scrollListener);
        GridView usedGrid = (GridView) this.findViewById(R.id.all_item_used);
        usedAdapter = new HomeServiceAdapter2(this, usedItems, R.layout.home_item,
                new String[]{"service_name", "Icon"},
                new int[]{R.id.home_item_name, R.id.home_item_icon});
        usedGrid.setAdapter(usedAdapter);
        usedGrid.setOnItemClickListener(itemClickHandler);
        tabScroll = (HorizontalScrollView) this.findViewById(R.id.all_item_scroll_tab);
        tabGroup = (RadioGroup) this.findViewById(R.id.all_item_rg_tab);
        // Comes last because it needs gridItems, tabGroup and the layout manager, and checking the
        // first tab can call scrollGridTo.
        buildTabs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both lists reload each time the screen returns to the foreground.
        apiHelper.startTask(this, 1);
        apiHelper.startTask(this, 2);
    }
}
