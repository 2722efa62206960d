/*
 * Drives the home screen's service grid and the screens it leads to, checking which activity each
 * tap starts and which request paths the replacement server logged. openHome builds Main, waits
 * with TestState.settle for the worker threads, and empties the started-activity queue. After that
 * a test sees only the starts that its own taps cause. tap finds a grid cell by the "service_name"
 * entry of its adapter map, clicks it and returns the newest start. The main field is written by
 * openHome and read by tap, so tap must follow openHome. Later tests cover the all-services
 * screen, the editor for the home list, and search on a database downgraded to an older schema.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.feedback.AdviceListActivity;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.DatabaseHelper;
import com.lanmenix.utility.TestState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ServiceJobsTest extends TestState {
    /**
     * Written by every openHome call. tap drains this activity, so after a second openHome, tap
     * reads the newest Main's starts.
     */
    private Main main;

    private GridView openHome() throws Exception {
        // setup() runs create, start and resume, so the grid exists before settle lets the network
        // answers arrive.
        main = Robolectric.buildActivity(Main.class).setup().get();
        TestState.settle();
        // Discards anything Main starts while it loads, so tests read only the starts that their
        // own taps cause.
        drain(main);
        return main.findViewById(R.id.main_fragment_grid);
    }

    /**
     * Pops every queued started intent and returns the newest. It returns null when nothing was
     * started, and it always leaves the queue empty.
     */
    private static Intent drain(Activity activity) {
        Intent last = null;
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            last = next;
        }
        return last;
    }

    private Intent tap(GridView grid, String name) throws Exception {
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Adapter items are HashMaps keyed by "service_name". A label that matches no item
            // falls through to the AssertionError below.
            if (name.equals(((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("service_name"))) {
                // getChildAt(i) needs item i to be laid out, so the grid must show every cell
                // without scrolling. The index is passed as both position and id.
                grid.performItemClick(grid.getChildAt(i), i, i);
                TestState.settle();
                // Returns the newest intent this tap started, or null if it started none.
                return drain(main);
            }
        }
        throw new AssertionError("no " + name);
    }

    @Test
    public void homeShowsTheUsersServicesBannersAndTheUpdateNoticeOnce() throws Exception {
        TestState.login("20210001", "pass1234");
        GridView grid = openHome();
        // Five services plus the fixed "更多" cell, which sits last at index 5.
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals("更多", ((HashMap<?, ?>) grid.getAdapter().getItem(5)).get("service_name"));
        assertTrue(TestState.dialogWith(R.id.main_new_update_content).isShowing());
        // The notice is closed here. The second Main built below must then not show it again,
        // which proves it appears only once.
        TestState.dialogWith(R.id.main_new_update_close).findViewById(R.id.main_new_update_close).performClick();

        com.jude.rollviewpager.RollPagerView banner = main.findViewById(R.id.roll_view_pager);
        // The RollPagerView's first child is taken to be its ViewPager, which holds two banners.
        androidx.viewpager.widget.ViewPager pager = (androidx.viewpager.widget.ViewPager) banner.getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        pager.getChildAt(0).performClick();
        TestState.settle();
        Intent page = drain(main);
        assertEquals("https://campus.example/activity", page.getStringExtra("url"));
        // Opening a banner page also leaves a getSt request in the server log.
        assertTrue(server.log.contains("/eusp-unify-terminal/app-user/getSt"));

        // A second Main in the same test finds the notice already seen, so no showing dialog holds
        // its content view.
        Robolectric.buildActivity(Main.class).setup();
        TestState.settle();
        assertNull(TestState.dialogWith(R.id.main_new_update_content));
    }

    @Test
    public void serviceTapsOpenTheirScreensAndAreRecorded() throws Exception {
        TestState.login("20210001", "pass1234");
        GridView grid = openHome();
        // A logged-in tap opens RunningStart and records the use with addServiceRecord.
        assertEquals(RunningStart.class.getName(), tap(grid, "跑步").getComponent().getClassName());
        assertTrue(server.log.contains("/eusp-terminal-management/api/v2/addServiceRecord"));
        Intent advice = tap(grid, "我要建议");
        assertEquals(AdviceListActivity.class.getName(), advice.getComponent().getClassName());
        // Type "1" is the same extra that FeedbackJobsTest passes to open the 我的建议 list.
        assertEquals("1", advice.getStringExtra("Type"));
        Intent bus = tap(grid, "校车预约");
        assertEquals("https://bus.campus.example/order", bus.getStringExtra("url"));
        // Web services are opened with their url, and this one also carries the need_cas_st flag
        // "1".
        assertEquals("1", bus.getStringExtra("need_cas_st"));
        assertEquals("999", tap(grid, "上课信息").getStringExtra("service_info_id"));
        assertEquals(AllItem.class.getName(), tap(grid, "更多").getComponent().getClassName());
    }

    @Test
    public void loggedOutServiceTapAndSearchBoxAskForLogin() throws Exception {
        // There is no login in this test, so a service tap and a tap on the search box both start
        // AccountLogin, and no service record reaches the server.
        GridView grid = openHome();
        assertEquals(AccountLogin.class.getName(), tap(grid, "跑步").getComponent().getClassName());
        main.findViewById(R.id.main_et_search).performClick();
        assertEquals(AccountLogin.class.getName(), drain(main).getComponent().getClassName());
        assertTrue(!server.log.contains("/eusp-terminal-management/api/v2/addServiceRecord"));
    }

    @Test
    public void allServicesShowGroupsRecentAndHomeRows() throws Exception {
        TestState.login("20210001", "pass1234");
        // Tapping 跑步 first makes it the head of AllItem's recently used grid.
        tap(openHome(), "跑步");
        AllItem all = Robolectric.buildActivity(AllItem.class).setup().get();
        TestState.settle();
        GridView used = all.findViewById(R.id.all_item_used);
        assertEquals("跑步", ((HashMap<?, ?>) used.getAdapter().getItem(0)).get("service_name"));
        RecyclerView homeRow = all.findViewById(R.id.all_item_main_page_app);
        // The home row lists the five home services, without the 更多 cell.
        assertEquals(5, homeRow.getAdapter().getItemCount());
        // Index 1 is 跑步, which is also second on the home grid, so its icon opens RunningStart.
        homeRow.getChildAt(1).findViewById(R.id.item_all_my_service_icon).performClick();
        TestState.settle();
        assertEquals(RunningStart.class.getName(), drain(all).getComponent().getClassName());
        all.findViewById(R.id.all_item_edit).performClick();
        assertEquals(ServicesEdit.class.getName(), drain(all).getComponent().getClassName());
    }

    @Test
    public void editedHomeListIsSavedInItsNewOrder() throws Exception {
        TestState.login("20210001", "pass1234");
        openHome();
        // visible() attaches the window, so the grid and recycler children are laid out and
        // getChildAt finds them.
        ServicesEdit edit = Robolectric.buildActivity(ServicesEdit.class).setup().visible().get();
        GridView selected = edit.findViewById(R.id.service_edit_grid_select);
        // Deleting the first selected service leaves four. The loop then adds the first catalogue
        // row whose add button shows, which brings the count back to five.
        selected.getChildAt(0).findViewById(R.id.my_service_item_delete).performClick();
        RecyclerView catalogue = edit.findViewById(R.id.service_edit_used);
        for (int i = 0; i < catalogue.getChildCount(); i++) {
            View add = catalogue.getChildAt(i).findViewById(R.id.item_service_all_add);
            if (add != null && add.getVisibility() == View.VISIBLE) {
                add.performClick();
                break;
            }
        }
        assertEquals(5, selected.getAdapter().getCount());
        edit.findViewById(R.id.service_edit_confirm).performClick();
        TestState.settle();
        // Confirm saves the list and closes the editor.
        assertTrue(edit.isFinishing());

        // A fresh Main reads the saved order. The old second service, 跑步, is now first, and the
        // added service is last at index 4.
        GridView grid = openHome();
        assertEquals("跑步", ((HashMap<?, ?>) grid.getAdapter().getItem(0)).get("service_name"));
        assertEquals("账单查询", ((HashMap<?, ?>) grid.getAdapter().getItem(4)).get("service_name"));
    }

    @Test
    public void searchListsHitsSavesHistoryAndShowsTheEmptyView() throws Exception {
        // on an app upgraded from database version 4, which had none of the later tables
        SQLiteDatabase old = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Drops the later tables and marks the file as version 4, so the next DatabaseHelper open
        // runs its upgrade path from 4.
        for (String table : new String[]{"searchHis", "runningTrace", "webData", "scheduleInfo"}) {
            old.execSQL("drop table " + table);
        }
        old.setVersion(4);
        old.close();
        TestState.login("t1001", "teach5678");
        openHome();
        Search search = Robolectric.buildActivity(Search.class).setup().get();
        ((EditText) search.findViewById(R.id.search_et)).setText("预约");
        TestState.settle();
        ListView results = search.findViewById(R.id.search_lv);
        assertEquals(2, results.getAdapter().getCount());
        results.performItemClick(results.getChildAt(0), 0, 0);
        TestState.settle();
        // Opening a hit starts a page that carries a url extra.
        assertTrue(drain(search).hasExtra("url"));

        // staff find no student-only service (宿舍晚签)
        ((EditText) search.findViewById(R.id.search_et)).setText("宿舍");
        TestState.settle();
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_ll_none).getVisibility());
        ((EditText) search.findViewById(R.id.search_et)).setText("");
        assertEquals(View.GONE, search.findViewById(R.id.search_ll_none).getVisibility());

        Search again = Robolectric.buildActivity(Search.class).setup().get();
        RecyclerView history = again.findViewById(R.id.search_rv_his);
        // The history holds one entry, although two keywords were typed. It is read by a new
        // Search from the recreated searchHis table.
        assertEquals(1, history.getAdapter().getItemCount());
        again.findViewById(R.id.search_ll_clear).performClick();
        // The clear button empties the same adapter in place.
        assertEquals(0, history.getAdapter().getItemCount());
    }
}
