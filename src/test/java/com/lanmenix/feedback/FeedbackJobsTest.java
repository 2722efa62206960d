/*
 * Covers the feedback screens against the "feedback" records in the replacement server's state.
 * The list screen's Type extra picks a list: "1" shows 我的建议, "2" shows 我的投诉, "3" shows 我的处理. Tests
 * move through the list, the detail, the comment and the handling screens. Helpers do the set-up
 * work: openList logs in and opens a list with its first page loaded, and row scrolls a position
 * into view and returns its child. scrollToEnd triggers the next page, pullDown plays a real drag
 * to refresh, and record reads the server's copy of a record to check what a submit wrote. Adapter
 * counts include a footer row, so tests subtract 1.
 */
package com.lanmenix.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.dialog.PictureMagnifierDialog;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.TestState;
import com.lanmenix.widget.LoadableListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import in.srain.cube.views.ptr.PtrFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest extends TestState {
    /**
     * Tests pass 3 before an item click. That puts any earlier tap outside the two-second window.
     */
    private static void pass(long seconds) {
        // the screens ignore a second tap within two seconds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Logs in first, since the list request needs a session. It then waits for the first page and
     * drops the starts left from login.
     */
    private AdviceListActivity openList(String user, String password, String type) throws Exception {
        TestState.login(user, password);
        AdviceListActivity list = Robolectric.buildActivity(AdviceListActivity.class,
                new Intent().putExtra("Type", type)).setup().get();
        TestState.settle();
        drain(list);
        return list;
    }

    /**
     * Unlike the drain in ServiceJobsTest, this one only empties the queue and returns nothing.
     */
    private static void drain(Activity activity) {
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // earlier screens' starts
        }
    }

    private static LoadableListView listOf(Activity list) {
        return list.findViewById(R.id.lv_advice);
    }

    /**
     * setSelection brings the position to the top and idle() lays it out. A ListView holds only
     * visible rows, so the child index is the position minus the first visible position. For
     * position 22 shown at the top, that gives child 0.
     */
    private static View row(Activity list, int position) {
        LoadableListView view = listOf(list);
        view.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void scrollToEnd(Activity list) throws Exception {
        LoadableListView view = listOf(list);
        // the last row at the top leaves the (not selectable) footer in view
        view.setSelection(view.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Calls the idle scroll callback directly, because that is where LoadableListView asks for
        // the next page when the footer shows. settle then waits for that page.
        view.onScrollStateChanged(view, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestState.settle();
    }

    private static void pullDown(Activity list) throws Exception {
        // The list is put at its top first, so the drag pulls the refresh header instead of
        // scrolling the rows.
        listOf(list).setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        View frame = list.findViewById(R.id.advice_list_refresh_layout);
        // Every event shares one timestamp. The gesture is a down at y 100, then moves in 20-pixel
        // steps from 120 to 700 (30 moves), then an up at 700, for 600 pixels of pull.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 700; y += 20) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
        // the header scrolls back frame by frame: a plain idle() would rerun its scroller at a frozen clock
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Each of the 150 rounds advances the clock 16 ms, about 2.4 seconds in all. It also
        // sleeps 10 ms of real time so the refresh request can answer.
        for (int i = 0; i < 150; i++) {
            Thread.sleep(10);
            SystemClock.sleep(16);
            // Runs only the tasks already due, with at most 20 per round, so the scroller sees
            // time pass between frames.
            for (int n = 0; n < 20 && looper.getNextScheduledTaskTime().toMillis() <= SystemClock.uptimeMillis(); n++) {
                looper.runOneTask();
            }
        }
    }

    /**
     * Does a linear search of the server's "feedback" array by MessageNum and returns null when no
     * record matches.
     */
    private JSONObject record(String messageNum) throws Exception {
        JSONArray all = server.state.getJSONArray("feedback");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("MessageNum").equals(messageNum)) return all.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void mySuggestionsShowTheirStatesPageAndReloadAfterAnEvaluation() throws Exception {
        AdviceListActivity list = openList("20210001", "pass1234", "1");
        assertEquals("我的建议", text(list.getWindow().getDecorView(), R.id.title_second_text));
        // The first page holds 20 rows, after subtracting the footer.
        assertEquals(20, listOf(list).getAdapter().getCount() - 1);
        View first = row(list, 0);
        assertEquals("校园网晚上经常断线", text(first, R.id.advice_item_content));
        assertEquals("未处理", text(first, R.id.has_handle));
        assertEquals(View.GONE, first.findViewById(R.id.evaluate_layout).getVisibility());
        View rated = row(list, 1);
        assertEquals("已处理", text(rated, R.id.has_handle));
        assertEquals("已调高至26度", text(rated, R.id.handled_result));
        // getCreatedFromResId shows which drawable was set, here the satisfaction icon for the
        // stored grade.
        assertEquals(R.drawable.satisfaction_selected,
                shadowOf(((ImageView) rated.findViewById(R.id.evaluate_result)).getDrawable()).getCreatedFromResId());

        scrollToEnd(list);
        // The next page adds three rows, making 23.
        assertEquals(23, listOf(list).getAdapter().getCount() - 1);
        assertEquals("食堂1号窗口排队太久，建议增加人手", text(row(list, 22), R.id.advice_item_content));

        pass(3);
        // Row 2's tap passes its MessageNum and the list's Type on to AdviceDetailActivity.
        listOf(list).performItemClick(row(list, 2), 2, 2);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(AdviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("FK2026121301", detail.getStringExtra("MessageNum"));
        assertEquals("1", detail.getStringExtra("Type"));

        // the detail returns the grade of an evaluation made there: the list loads again from its start
        server.log.clear();
        shadowOf(list).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("Mark", "3"));
        TestState.settle();
        // The log was cleared just before, so exactly one list request went out. The count returns
        // to 20, which shows the reload replaced the three paged rows.
        assertEquals(Collections.singletonList("/tcxt_web_app/GetSpitMessages"), server.log);
        assertEquals(20, listOf(list).getAdapter().getCount() - 1);

        // pull to refresh loads the first page again
        server.log.clear();
        pullDown(list);
        assertEquals(Collections.singletonList("/tcxt_web_app/GetSpitMessages"), server.log);
        // The header has finished refreshing, and the list is back to its first page.
        assertFalse(((PtrFrameLayout) list.findViewById(R.id.advice_list_refresh_layout)).isRefreshing());
        assertEquals(20, listOf(list).getAdapter().getCount() - 1);
    }

    @Test
    public void searchShowsItsResultsAndClosingItBringsTheListBack() throws Exception {
        AdviceListActivity list = openList("20210001", "pass1234", "1");
        scrollToEnd(list);
        assertEquals(23, listOf(list).getAdapter().getCount() - 1);

        // a search after paging asks for the first page of results; the end of them loads their next page
        list.findViewById(R.id.bt_search).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.search_layout).getVisibility());
        EditText keyword = list.findViewById(R.id.et_search);
        keyword.setText("食堂");
        // The clear button shows as soon as the field holds text.
        assertEquals(View.VISIBLE, list.findViewById(R.id.bt_clear).getVisibility());
        server.log.clear();
        // The keyboard's search action runs the query.
        keyword.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestState.settle();
        // The 20 results replace the 23 paged rows.
        assertEquals(20, listOf(list).getAdapter().getCount() - 1);
        assertEquals("食堂饭菜价格上涨太快", text(row(list, 0), R.id.advice_item_content));
        scrollToEnd(list);
        // One more result comes from the next page, making 21.
        assertEquals(21, listOf(list).getAdapter().getCount() - 1);
        assertEquals("食堂1号窗口排队太久，建议增加人手", text(row(list, 20), R.id.advice_item_content));
        // Both requests use the condition query, so paging during a search stays in search mode.
        assertEquals(Collections.nCopies(2, "/tcxt_web_app/querySpitMessageByCondition"), server.log);

        // Clearing empties the keyword. A second tap on the search button hides the search bar and
        // reloads the normal first page.
        list.findViewById(R.id.bt_clear).performClick();
        assertEquals("", keyword.getText().toString());
        list.findViewById(R.id.bt_search).performClick();
        TestState.settle();
        assertEquals(View.GONE, list.findViewById(R.id.search_layout).getVisibility());
        assertEquals(20, listOf(list).getAdapter().getCount() - 1);
        assertEquals("/tcxt_web_app/GetSpitMessages", server.log.get(server.log.size() - 1));
    }

    @Test
    public void emptyListsEmptyKeywordsAndFooterTapsAreHandled() throws Exception {
        AdviceListActivity list = openList("t1001", "teach5678", "2");
        assertEquals("我的投诉", text(list.getWindow().getDecorView(), R.id.title_second_text));
        // This list is empty, so the screen shows a toast and only the footer remains.
        assertEquals("暂无数据", ShadowToast.getTextOfLatestToast());
        assertEquals(0, listOf(list).getAdapter().getCount() - 1);
        // A pull on an empty list must still end its refresh.
        pullDown(list);
        assertFalse(((PtrFrameLayout) list.findViewById(R.id.advice_list_refresh_layout)).isRefreshing());

        list.findViewById(R.id.bt_search).performClick();
        server.log.clear();
        ((EditText) list.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The empty keyword is refused before any request, so the log below holds only the second
        // search.
        assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
        ((EditText) list.findViewById(R.id.et_search)).setText("没有的词");
        ((EditText) list.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestState.settle();
        assertEquals("没有搜索到相关内容", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("/tcxt_web_app/querySpitMessageByCondition"), server.log);

        // a tap on the footer row opens nothing
        pass(3);
        LoadableListView view = listOf(list);
        // The footer is the last child and the last position, and tapping it starts nothing.
        view.performItemClick(view.getChildAt(view.getChildCount() - 1), view.getCount() - 1, 0);
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void detailShowsItsRecordEnlargesAPicturePlaysTheVoiceAndShowsTheNewEvaluation() throws Exception {
        // Every media source reports a duration of 1000 ms, so the voice player can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Application app = RuntimeEnvironment.getApplication();
        // Storage read is granted, so the detail can load its pictures and voice.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AdviceListActivity list = openList("20210001", "pass1234", "1");
        pass(3);
        listOf(list).performItemClick(row(list, 2), 2, 2);
        AdviceDetailActivity detail = Robolectric.buildActivity(AdviceDetailActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        TestState.settle();

        assertEquals("图书馆", text(detail.getWindow().getDecorView(), R.id.tv_type));
        assertEquals("图书馆夜间开放时间希望延长到十一点", text(detail.getWindow().getDecorView(), R.id.tv_content));
        assertTrue(((CheckBox) detail.findViewById(R.id.cb_anonymous)).isChecked());
        assertEquals("已延长至22:30", text(detail.getWindow().getDecorView(), R.id.handled_msg));
        // The evaluation area stays hidden until an evaluation exists.
        assertEquals(View.GONE, detail.findViewById(R.id.com_Layout).getVisibility());

        GridView pics = detail.findViewById(R.id.advice_pics);
        assertEquals(2, pics.getAdapter().getCount());
        // Tapping the second picture opens it enlarged in a PictureMagnifierDialog.
        pics.getChildAt(1).findViewById(R.id.advice_pics_item_pic).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PictureMagnifierDialog);
        ShadowDialog.getLatestDialog().dismiss();

        // The record's Base64 "Voice" field must match the bytes the detail wrote to
        // AudioReceive.aac in its external cache.
        byte[] voice = Base64.getDecoder().decode(record("FK2026121301").getString("Voice"));
        assertTrue(java.util.Arrays.equals(voice, Files.readAllBytes(new File(detail.getExternalCacheDir(), "AudioReceive.aac").toPath())));
        detail.findViewById(R.id.tv_play).performClick();
        // Playing starts the speaker animation.
        assertTrue(((AnimationDrawable) detail.findViewById(R.id.ll_singer).getBackground()).isRunning());

        detail.findViewById(R.id.comment_tv).performClick();
        Intent comment = shadowOf(detail).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
        assertEquals("FK2026121301", comment.getStringExtra("messageNum"));
        shadowOf(detail).receiveResult(comment, Activity.RESULT_OK,
                new Intent().putExtra("content", "开放时间很合适").putExtra("grade", "2"));
        shadowOf(Looper.getMainLooper()).idle();
        // The returned result fills in the evaluation area without a new request. Grade "2" shows
        // the general icon, and comment_tv hides so a second evaluation cannot start.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.com_Layout).getVisibility());
        assertEquals("开放时间很合适", text(detail.getWindow().getDecorView(), R.id.content_tv));
        assertEquals(R.drawable.general_selected,
                shadowOf(((ImageView) detail.findViewById(R.id.com_img)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, detail.findViewById(R.id.comment_tv).getVisibility());

        detail.finish();
        // On finish, the detail passes the grade back as "Mark", which makes the list reload, as
        // the first test shows.
        assertEquals("2", shadowOf(detail).getResultIntent().getStringExtra("Mark"));
    }

    @Test
    public void commentSendsTheGradeAndTextAndRefusesAnEmptyText() throws Exception {
        TestState.login("20210001", "pass1234");
        CommentActivity comment = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("messageNum", "FK2026121301")).setup().get();
        comment.findViewById(R.id.submit_btn).performClick();
        // An empty text is refused with a toast, and the screen stays open.
        assertEquals("请输入评价内容", ShadowToast.getTextOfLatestToast());

        RadioGroup group = comment.findViewById(R.id.group);
        // The third radio button gives grade "3".
        group.getChildAt(2).performClick();
        ((EditText) comment.findViewById(R.id.id_et_input)).setText("处理很快");
        comment.findViewById(R.id.submit_btn).performClick();
        TestState.settle();
        assertTrue(comment.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
        assertEquals("3", shadowOf(comment).getResultIntent().getStringExtra("grade"));
        assertEquals("处理很快", shadowOf(comment).getResultIntent().getStringExtra("content"));
        // The server's record now holds the evaluation flag, the grade and the text.
        JSONObject record = record("FK2026121301");
        assertEquals("1", record.getString("ScoreFlag"));
        assertEquals("3", record.getString("Score"));
        assertEquals("处理很快", record.getString("ScoreContent"));

        // a second evaluation of the same record is refused by the server with its message
        CommentActivity again = Robolectric.buildActivity(CommentActivity.class,
                new Intent().putExtra("messageNum", "FK2026121301")).setup().get();
        ((EditText) again.findViewById(R.id.id_et_input)).setText("再评一次");
        again.findViewById(R.id.submit_btn).performClick();
        TestState.settle();
        assertEquals("该反馈暂不能评价", ShadowToast.getTextOfLatestToast());
        // Because of the refusal, the screen stays open.
        assertFalse(again.isFinishing());
    }

    @Test
    public void handlerSendsAResultAndTheHandlingListReloads() throws Exception {
        // A staff login with Type "3" opens the list of feedback to handle.
        AdviceListActivity list = openList("t1001", "teach5678", "3");
        assertEquals("我的处理", text(list.getWindow().getDecorView(), R.id.title_second_text));
        assertEquals(20, listOf(list).getAdapter().getCount() - 1);
        pass(3);
        listOf(list).performItemClick(row(list, 0), 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(HandleDetailActivity.class.getName(), open.getComponent().getClassName());
        HandleDetailActivity handle = Robolectric.buildActivity(HandleDetailActivity.class, open).setup().get();
        TestState.settle();
        assertEquals("网络", text(handle.getWindow().getDecorView(), R.id.handle_detail_type));
        assertEquals("校园网晚上经常断线", text(handle.getWindow().getDecorView(), R.id.handle_detail_content));
        assertEquals("未处理", text(handle.getWindow().getDecorView(), R.id.handle_detail_state));

        handle.findViewById(R.id.handle_detail_submit).performClick();
        // An empty reply is refused with a toast.
        assertEquals("请输入处理结果", ShadowToast.getTextOfLatestToast());
        ((EditText) handle.findViewById(R.id.handle_detail_reply)).setText("已联系网络中心扩容");
        handle.findViewById(R.id.handle_detail_submit).performClick();
        TestState.settle();
        assertEquals("处理成功", ShadowToast.getTextOfLatestToast());
        assertTrue(handle.isFinishing());
        // The submit marked the server's record as done, with the reply as its result.
        assertEquals("1", record("FK2026121503").getString("DoneFlag"));
        assertEquals("已联系网络中心扩容", record("FK2026121503").getString("DoneContent"));

        // Hands the handling screen's result back to the list, as a return would. The list then
        // reloads and its first row shows the new state and reply.
        shadowOf(list).receiveResult(open, shadowOf(handle).getResultCode(), shadowOf(handle).getResultIntent());
        TestState.settle();
        View first = row(list, 0);
        assertEquals("已处理", text(first, R.id.has_handle));
        assertEquals("已联系网络中心扩容", text(first, R.id.handled_result));
    }
}
