/*
 * Runs two Robolectric checks: a long-press drag in the service editor grid moves the first of
 * three saved services to the end, and a MultiEditInputView trims a longer default text to its
 * maxCount.
 */
package com.lanmenix.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanmenix.easytong.ServicesEdit;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.AccountStore;
import com.lanmenix.utility.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DragAndIndicatorTest {

    @After
    public void tearDown() throws Exception {
        TestState.reset();
    }

    @Test
    public void longPressDragReordersTheHomeServices() {
        // Saves a list of three services, 甲, 乙 and 丙, under the endpoint path before the activity
        // is built, so the grid starts in that order.
        new AccountStore(RuntimeEnvironment.getApplication(), "/eusp-terminal-management/syyysz/v2/getGrszsyyy")
                .saveResult("{\"code\":\"0\",\"data\":[{\"service_info_id\":\"1\",\"service_name\":\"甲\"},"
                        + "{\"service_info_id\":\"2\",\"service_name\":\"乙\"},{\"service_info_id\":\"3\",\"service_name\":\"丙\"}]}");
        // visible() attaches the window so the grid lays out its cells; without a layout every
        // cell's bounds are 0 and all touches land on the same point.
        ServicesEdit edit = Robolectric.buildActivity(ServicesEdit.class).setup().visible().get();
        DragGridView grid = edit.findViewById(R.id.service_edit_grid_select);
        View first = grid.getChildAt(0);
        View third = grid.getChildAt(2);
        touch(grid, MotionEvent.ACTION_DOWN, first);
        // The long-click listener is called directly between the down and move events rather than
        // waiting for a long-press timeout.
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
        touch(grid, MotionEvent.ACTION_MOVE, third);
        touch(grid, MotionEvent.ACTION_UP, third);

        String order = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            order += ((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("service_name");
        }
        // Dropping 甲 on index 2 moves 乙 and 丙 up one place each.
        assertEquals("乙丙甲", order);
    }

    @Test
    public void multiEditInputCutsALongDefaultTextToTheLimit() {
        MultiEditInputView input = new MultiEditInputView(Robolectric.buildActivity(Activity.class).get(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxCount, "5")
                        .addAttribute(R.attr.contentText, "abcdefgh").build());
        // With maxCount 5, the 8-character contentText abcdefgh keeps only its first 5 characters.
        assertEquals("abcde", input.getContentText());
    }

    private static void touch(View grid, int action, View cell) {
        long now = SystemClock.uptimeMillis();
        // Aims at the cell's center; child bounds are relative to the grid, which is the frame
        // dispatchTouchEvent expects.
        MotionEvent event = MotionEvent.obtain(now, now, action,
                (cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }
}
