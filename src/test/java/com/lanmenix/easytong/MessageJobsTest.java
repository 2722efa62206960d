/*
 * Robolectric tests for the messages tab in Main, the per-category list in MessageExpanded, pushed
 * messages through CustomPushReceiver and the MessageDetail page, all run against the replacement
 * server whose JSON state and request log the tests change and inspect. Small helpers reach into
 * the views: page finds a pager page by its tag, row builds a list row through the adapter, icon
 * reads which status drawable a row shows. Touch helpers dispatch raw MotionEvents so list
 * scrolling and taps go through the real ListView paths. Tests that remove or expire the session
 * check that the app answers by starting AccountLogin.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanmenix.ViewPagerIndicator.CommonNavigator;
import com.lanmenix.ViewPagerIndicator.MagicIndicator;
import com.lanmenix.nongzhi.R;
import com.lanmenix.stub.ReplacementServer;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.AppPrefs;
import com.lanmenix.utility.TestState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends TestState {
    /**
     * Path of the paged message request; counting it in the server log tells how many pages the
     * list asked for.
     */
    private static final String PAGE_FRONT = "/eusp-terminal-message/message-collect/pageFront";

    /**
     * Builds and sets up Main, settles, drains queued start intents, then clicks the second tab
     * and settles again, so the returned Main already shows the messages tab.
     */
    private Main openMessagesTab() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        TestState.settle();
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts (login, Main)
        }
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1).performClick();
        TestState.settle();
        return main;
    }

    private static ListView page(Activity main, int position) {
        // Each ViewPager page is found by a tag equal to its position, so 0 is the notices page
        // and 1 the to-do page.
        return ((ViewPager) main.findViewById(R.id.messages_view_pager)).findViewWithTag(position).findViewById(R.id.messages_lv);
    }

    private static View row(ListView list, int position) {
        // Passing null as convertView makes the adapter inflate a fresh row, independent of what
        // the ListView has laid out on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        ImageView status = row.findViewById(R.id.message_expanded_read_status);
        // Returns the resource id the status drawable was created from, or 0 when the icon is not
        // visible, so 0 covers both hidden and absent states.
        return status.getVisibility() == View.VISIBLE ? shadowOf(status.getDrawable()).getCreatedFromResId() : 0;
    }

    private static MessageExpanded open(Intent intent) throws Exception {
        MessageExpanded expanded = Robolectric.buildActivity(MessageExpanded.class, intent).setup().get();
        TestState.settle();
        return expanded;
    }

    /** A finger drawn slowly up the list, so it stops (no fling) where it is let go. */
    private static void swipeUp(ListView list) {
        // The gesture goes down at y 400, then 18 moves from y 380 to 40 in 20-pixel steps each
        // 100 ms apart, about 200 pixels per second, slow enough that the list does not fling.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        for (int y = 380; y >= 40; y -= 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t += 100, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        // The up event comes a full second after the last move, so no velocity is left and the
        // list stays where the finger stopped.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 40, 0));
    }

    private static void tap(View parent, View child) throws Exception {
        long t = SystemClock.uptimeMillis();
        // The tap lands on the vertical centre of the child, in the parent's coordinates, at a
        // fixed x of 50.
        float y = child.getTop() + child.getHeight() / 2f;
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
        // Half a second of looper time lets any click work the ListView posts after the up event
        // run before the test checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void push(Activity context, String json) throws Exception {
        // The receiver is called directly with the receive action and the JSON in the message
        // extra, the same shape of intent a delivered push would have.
        new CustomPushReceiver().onReceive(context, new Intent("com.xuexiang.xpush.core.action.RECEIVE_MESSAGE")
                .putExtra("xpush_message", json));
        TestState.settle();
    }

    private static String pushed(String appId, String appName, String title) {
        // Every pushed message carries the same collect id p1 and needCasSt of 0; only the app id,
        // app name and title vary between calls.
        return "{\"messageType\":\"1\",\"appId\":\"" + appId + "\",\"appName\":\"" + appName
                + "\",\"appIcon\":\"\",\"messageTitle\":\"" + title + "\",\"pushTime\":\"2026-12-15 10:20:00\","
                + "\"messageCollectId\":\"p1\",\"message\":\"请登录查看\",\"deptName\":\"教务处\","
                + "\"messageClickTarget\":\"https://campus.example/notice/p1.html\",\"needCasSt\":\"0\"}";
    }

    private JSONObject message(String id) throws Exception {
        JSONArray messages = server.state.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            // Matches on the collet_id key as the server state spells it; returns null when no
            // message has that id.
            if (messages.getJSONObject(i).getString("collet_id").equals(id)) return messages.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void messagesTabListsCategoriesFollowsTheIndicatorAndClearMarksAllRead() throws Exception {
        TestState.login("20210001", "pass1234");
        Main main = openMessagesTab();
        ListView notices = page(main, 0);
        // The notices page lists two categories; their unread badges of 4 and 1 add up to the 5 in
        // the header text checked below.
        assertEquals(2, notices.getAdapter().getCount());
        View jw = row(notices, 0);
        assertEquals("教务通知", text(jw, R.id.messages_category_title));
        assertEquals("选课通知", text(jw, R.id.messages_category_content));
        assertEquals("14:05", text(jw, R.id.messages_category_time));
        assertEquals("4", text(jw, R.id.messages_category_unread));
        assertEquals("1", text(row(notices, 1), R.id.messages_category_unread));
        assertEquals("审批待办", text(row(page(main, 1), 0), R.id.messages_category_title));
        TextView unread = main.findViewById(R.id.messages_unread);
        assertEquals("5条未读消息", unread.getText().toString());

        ViewPager pager = main.findViewById(R.id.messages_view_pager);
        CommonNavigator navigator = (CommonNavigator) ((MagicIndicator) main.findViewById(R.id.messages_indicator)).getChildAt(0);
        TextView notice = (TextView) navigator.getTitleContainer().getChildAt(0);
        TextView todo = (TextView) navigator.getTitleContainer().getChildAt(1);
        // Clicking the second indicator title switches the pager to the to-do page, where the
        // unread header and clear button are expected hidden.
        todo.performClick();
        TestState.settle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, unread.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.messages_clear).getVisibility());
        // Setting the pager back directly checks the indicator follows the pager too: the notice
        // title takes the highlight colour and differs from the to-do title.
        pager.setCurrentItem(0);
        TestState.settle();
        assertEquals(notice.getResources().getColor(R.color.text_highlight), notice.getCurrentTextColor());
        assertNotEquals(todo.getCurrentTextColor(), notice.getCurrentTextColor());
        assertEquals(View.VISIBLE, unread.getVisibility());

        // Clearing marks every message read: the header shows no unread, the first row's badge
        // turns invisible, and the server records m1 as read through hadRead.
        main.findViewById(R.id.messages_clear).performClick();
        TestState.settle();
        assertEquals("暂无未读消息", unread.getText().toString());
        assertEquals(View.INVISIBLE, row(page(main, 0), 0).findViewById(R.id.messages_category_unread).getVisibility());
        assertEquals("1", message("m1").getString("is_read"));
        assertTrue(server.log.contains("/eusp-terminal-message/message-collect/hadRead"));
    }

    @Test
    public void badgesCapAt99AndRecycledRowsShowTheirLinesAgain() throws Exception {
        JSONArray messages = server.state.getJSONArray("messages");
        // One hundred copies of m3 with ids x0 to x99 push that category past 99 unread, so its
        // badge must show the capped 99+ text.
        for (int i = 0; i < 100; i++) {
            messages.put(new JSONObject(message("m3").toString()).put("collet_id", "x" + i));
        }
        // A category with no messages becomes row 2, whose content line is hidden and badge
        // invisible.
        server.state.getJSONArray("categories").put(new JSONObject().put("message_type", "ts")
                .put("kind", "1").put("message_type_name", "图书馆通知").put("message_type_img_url", ""));
        TestState.login("20210001", "pass1234");
        ListView notices = page(openMessagesTab(), 0);
        assertEquals("99+", text(row(notices, 1), R.id.messages_category_unread));
        View empty = row(notices, 2);
        assertEquals(View.GONE, empty.findViewById(R.id.messages_category_content).getVisibility());
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.messages_category_unread).getVisibility());
        // Reusing the empty row as convertView for row 0 checks that the adapter sets the content
        // line visible again instead of keeping the recycled GONE.
        View reused = notices.getAdapter().getView(0, empty, notices);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.messages_category_content).getVisibility());
    }

    @Test
    public void expiredGatewayTokenIsRenewedAndAnEndedSessionOrLoggedOutUserGoesToLogin() throws Exception {
        TestState.login("20210001", "pass1234");
        String expired = AppPrefs.getInstance().getToken();
        // Listing the current token as expired makes the first request fail, so opening the tab
        // must renew it through getGatewayToken and still load both categories.
        server.state.getJSONArray("expiredGatewayTokens").put(expired);
        Main main = openMessagesTab();
        assertTrue(server.log.contains("/eusp-unify-terminal/app-user/getGatewayToken"));
        assertNotEquals(expired, AppPrefs.getInstance().getToken());
        assertEquals(2, page(main, 0).getAdapter().getCount());

        // the server forgets every session: renewal fails with "100041" and login opens
        server.stop();
        server = ReplacementServer.start();
        main.findViewById(R.id.messages_clear).performClick();
        // The real sleep gives the hadRead request issued on a background thread time to get its
        // answer from the restarted server.
        Thread.sleep(1000);
        // another request answers "0" before hadRead's "10004" reaches the main thread
        assertTrue(new ActivityHelper(main).checkSecureFlag("https://gateway.school.example",
                "/eusp-terminal-common-management/api/getTerminalVersion", ""));
        TestState.settle();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountLogin.class.getName(), login.getComponent().getClassName());
        // LoginFrom 2 here, against 3 selecting tab index 2 in MainJobsTest, points the login back
        // to the messages tab.
        assertEquals(2, login.getIntExtra("LoginFrom", 0));
    }

    @Test
    public void loggedOutTheMessagesTabOpensLogin() throws Exception {
        Main main = openMessagesTab();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(AccountLogin.class.getName(), login.getComponent().getClassName());
        assertEquals(2, login.getIntExtra("LoginFrom", 0));
    }

    @Test
    public void aCategoryListsItsMessagesTenAPageAndATapMarksReadAndOpensTheTarget() throws Exception {
        TestState.login("20210001", "pass1234");
        Main main = openMessagesTab();
        // Tapping the first category starts MessageExpanded with that category's appId, and its
        // intent is then built into a real activity.
        shadowOf(page(main, 0)).performItemClick(0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("jw", intent.getStringExtra("appId"));
        MessageExpanded expanded = open(intent);
        ListView list = expanded.findViewById(R.id.message_expanded_list);
        // The adapter holds one more item than there are messages, the footer, so 10 means the
        // first page returned ten messages.
        assertEquals(10, list.getAdapter().getCount() - 1);
        View latest = row(list, 0);
        assertEquals("选课通知", text(latest, R.id.message_expanded_item_title));
        assertEquals("教务处", text(latest, R.id.message_expanded_item_author));
        assertEquals(0, icon(latest));
        assertEquals(R.drawable.message_status_unread, icon(row(list, 2)));

        // m1 needs a ticket: getSt, then it is read on the server and opens with the ticket
        shadowOf(list).performItemClick(2);
        TestState.settle();
        Intent h5 = shadowOf(expanded).getNextStartedActivity();
        assertEquals(H5Activity.class.getName(), h5.getComponent().getClassName());
        assertEquals("https://campus.example/exam", h5.getStringExtra("url"));
        assertEquals("1", h5.getStringExtra("need_cas_st"));
        assertTrue(server.log.contains("/eusp-unify-terminal/app-user/getSt"));
        assertEquals("1", message("m1").getString("is_read"));
        assertEquals(0, icon(row(list, 2)));

        // a page that fails is asked for again at the next swipe
        server.state.getJSONArray("expiredGatewayTokens").put(AppPrefs.getInstance().getToken());
        // With the token expired, swipes continue until a second page request has been logged, at
        // most six times, so that request fails.
        for (int i = 0; i < 6 && Collections.frequency(server.log, PAGE_FRONT) < 2; i++) {
            swipeUp(list);
            TestState.settle();
        }
        server.state.put("expiredGatewayTokens", new JSONArray());
        // With tokens valid again, further swipes must ask for the failed page once more; three
        // page requests in total, the first page, the failure and the retry, yield all twelve
        // messages.
        for (int i = 0; i < 6; i++) {
            swipeUp(list);
            TestState.settle();
        }
        assertEquals(12, list.getAdapter().getCount() - 1);
        assertEquals("图书馆开放时间调整", text(row(list, 11), R.id.message_expanded_item_title));
        assertEquals(3, Collections.frequency(server.log, PAGE_FRONT));

        // to-dos show unhandled and handled icons, also in a row recycled from a read notice
        intent.putExtra("appId", "sp").putExtra("messageType", "2");
        ListView todos = open(intent).findViewById(R.id.message_expanded_list);
        assertEquals(R.drawable.message_status_unhandle, icon(row(todos, 0)));
        // Row 1 is built into the read notice row latest, checking a recycled row shows the to-do
        // icon rather than keeping its hidden state.
        assertEquals(R.drawable.message_status_handle, icon(todos.getAdapter().getView(1, latest, todos)));
    }

    @Test
    public void aFailedPageShowsTheServersWordsInTheFooterAndAnEndedSessionOpensLogin() throws Exception {
        TestState.login("20210001", "pass1234");
        Intent intent = new Intent().putExtra("Title", "教务通知").putExtra("messageType", "1").putExtra("appId", "jw");
        // Expiring the token before the list opens makes the first page fail, so the footer shows
        // the server's message text.
        server.state.getJSONArray("expiredGatewayTokens").put(AppPrefs.getInstance().getToken());
        MessageExpanded expanded = open(intent);
        while (shadowOf(expanded).getNextStartedActivity() != null) {
            // the login screen's start of Main
        }
        ListView list = expanded.findViewById(R.id.message_expanded_list);
        assertEquals("网关令牌已失效", text(list, R.id.list_footer_msg));
        // Tapping the first child after a failed page must start nothing.
        tap(list, list.getChildAt(0));
        assertEquals(null, shadowOf(expanded).getNextStartedActivity());

        server.state.put("expiredGatewayTokens", new JSONArray());
        expanded = open(intent);
        list = expanded.findViewById(R.id.message_expanded_list);
        server.stop();
        server = ReplacementServer.start();
        // The restarted server no longer knows the session, so tapping a message ends in
        // AccountLogin.
        shadowOf(list).performItemClick(2);
        TestState.settle();
        assertEquals(AccountLogin.class.getName(), shadowOf(expanded).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pushedMessagesRaiseTheDotTheBadgesAndTheOpenList() throws Exception {
        // The teacher account starts with no unread messages, so the dot begins invisible and the
        // first push is what raises it.
        TestState.login("t1001", "teach5678");
        Main main = openMessagesTab();
        View dot = ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildAt(1).findViewById(R.id.tab_item_dot1);
        assertEquals(View.INVISIBLE, dot.getVisibility());
        push(main, pushed("jw", "教务通知", "补选通知"));
        assertEquals(View.VISIBLE, dot.getVisibility());
        View jw = row(page(main, 0), 0);
        assertEquals("补选通知", text(jw, R.id.messages_category_content));
        assertEquals("1", text(jw, R.id.messages_category_unread));

        // a push of a category not listed yet adds it; its row opens
        push(main, pushed("ks", "考试通知", "考场安排"));
        ListView notices = page(main, 0);
        assertEquals("考试通知", text(row(notices, 2), R.id.messages_category_title));
        shadowOf(notices).performItemClick(2);
        MessageExpanded expanded = open(shadowOf(main).getNextStartedActivity());
        ListView list = expanded.findViewById(R.id.message_expanded_list);
        assertEquals(0, list.getAdapter().getCount() - 1);
        push(main, pushed("ks", "考试通知", "考场变更"));
        // Of these two pushes only the one matching the open list's app id is added, leaving one
        // message shown as unread.
        push(main, pushed("jw", "教务通知", "不属于此列表"));
        assertEquals(1, list.getAdapter().getCount() - 1);
        assertEquals("考场变更", text(row(list, 0), R.id.message_expanded_item_title));
        assertEquals(R.drawable.message_status_unread, icon(row(list, 0)));

        // a tapped notification opens the app with its type and target
        new CustomPushReceiver().onReceive(main, new Intent("com.xuexiang.xpush.core.action.RECEIVE_NOTIFICATION_CLICK")
                .putExtra("xpush_key_value", "{\"type\":\"4\",\"target\":\"\"}"));
        assertEquals("4", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void messageDetailShowsItsHeaderAndFetchesItsPage() throws Exception {
        Intent intent = new Intent().putExtra("message_click_type", "2")
                .putExtra("message_click_target", "https://campus.example/notice/m5.html")
                .putExtra("message_title", "图书馆开放时间调整").putExtra("dept_name", "教务处")
                .putExtra("create_time", "2026-12-01 10:00:00");
        MessageDetail detail = Robolectric.buildActivity(MessageDetail.class, intent).setup().get();
        TestState.settle();
        assertEquals("图书馆开放时间调整", text(detail.getWindow().getDecorView(), R.id.message_detail_title));
        assertEquals("教务处", text(detail.getWindow().getDecorView(), R.id.message_detail_author));
        assertEquals("2026-12-01 10:00:00", text(detail.getWindow().getDecorView(), R.id.message_detail_time));
        WebView web = detail.findViewById(R.id.message_detail_content);
        // The page text is expected inside the HTML given to loadDataWithBaseURL, not loaded from
        // the target URL directly.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("图书馆开放时间调整，详情请见通知页面"));

        // a page the server does not have
        intent.putExtra("message_click_target", "https://campus.example/notice/none.html");
        Robolectric.buildActivity(MessageDetail.class, intent).setup();
        TestState.settle();
        assertEquals("查询详情失败", ShadowToast.getTextOfLatestToast());
    }
}
