package com.lanmenix.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanmenix.ViewPagerIndicator.ColorPagerTitleView;
import com.lanmenix.ViewPagerIndicator.CommonNavigator;
import com.lanmenix.ViewPagerIndicator.LinePagerIndicator;
import com.lanmenix.ViewPagerIndicator.MagicIndicator;
import com.lanmenix.ViewPagerIndicator.MagicIndicatorBinder;
import com.lanmenix.ViewPagerIndicator.NavigatorAdapter;
import com.lanmenix.ViewPagerIndicator.PagerIndicator;
import com.lanmenix.ViewPagerIndicator.PagerTitleView;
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
        new AccountStore(RuntimeEnvironment.getApplication(), "/eusp-terminal-management/syyysz/v2/getGrszsyyy")
                .setAccount("{\"code\":\"0\",\"data\":[{\"service_info_id\":\"1\",\"service_name\":\"甲\"},"
                        + "{\"service_info_id\":\"2\",\"service_name\":\"乙\"},{\"service_info_id\":\"3\",\"service_name\":\"丙\"}]}");
        ServicesEdit edit = Robolectric.buildActivity(ServicesEdit.class).setup().visible().get();
        DragGridView grid = edit.findViewById(R.id.service_edit_grid_select);
        View first = grid.getChildAt(0);
        View third = grid.getChildAt(2);
        touch(grid, MotionEvent.ACTION_DOWN, first);
        grid.getOnItemLongClickListener().onItemLongClick(grid, first, 0, 0);
        touch(grid, MotionEvent.ACTION_MOVE, third);
        touch(grid, MotionEvent.ACTION_UP, third);

        String order = "";
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            order += ((HashMap<?, ?>) grid.getAdapter().getItem(i)).get("service_name");
        }
        assertEquals("乙丙甲", order);
    }

    private static void touch(View grid, int action, View cell) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action,
                (cell.getLeft() + cell.getRight()) / 2f, (cell.getTop() + cell.getBottom()) / 2f, 0);
        grid.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void indicatorFollowsTheViewPager() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewPager pager = new ViewPager(activity);
        pager.setId(View.generateViewId());
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new TextView(activity);
                container.addView(page);
                return page;
            }
        });
        MagicIndicator indicator = new MagicIndicator(activity, null);
        CommonNavigator navigator = new CommonNavigator(activity);
        navigator.setAdapter(new NavigatorAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public PagerIndicator getIndicator(android.content.Context context) {
                LinePagerIndicator line = new LinePagerIndicator(context);
                line.setColors(Color.GREEN);
                return line;
            }

            @Override
            public PagerTitleView getTitleView(android.content.Context context, int index) {
                ColorPagerTitleView title = new ColorPagerTitleView(context);
                title.setText(index == 0 ? "通知" : "待办");
                title.setNormalColor(Color.GRAY);
                title.setSelectedColor(Color.GREEN);
                return title;
            }
        });
        indicator.setNavigator(navigator);
        MagicIndicatorBinder.bindIndicator(indicator, pager);
        activity.setContentView(pager);

        pager.setCurrentItem(1, false);
        TextView notices = (TextView) navigator.getTitleContainer().getChildAt(0);
        TextView todos = (TextView) navigator.getTitleContainer().getChildAt(1);
        assertEquals(Color.GREEN, todos.getCurrentTextColor());
        assertEquals(Color.GRAY, notices.getCurrentTextColor());
    }
}
