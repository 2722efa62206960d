package com.lanmenix.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.listener.PressListener;

@RunWith(RobolectricTestRunner.class)
public class LocalRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        TestState.reset();
    }

    @Test
    public void runningTraceRowsBecomeTheUploadJsonOfTheirTrip() throws Exception {
        ScheduleDao dao = ScheduleDao.getInstance();
        assertEquals("", dao.getRunningTraceId(context));
        dao.insertRunningTrace(context, "77", "30.1", "120.2", "1000", "2026-12-15", "07:00", "07:30",
                "30", "6.0", "5.0", "300", "6000");
        dao.insertRunningTrace(context, "77", "30.2", "120.3", "2000", "2026-12-15", "07:00", "07:30",
                "30", "6.0", "5.0", "300", "6000");
        dao.insertRunningTrace(context, "78", "31.0", "121.0", "3000", "", "", "", "", "", "", "", "");
        assertEquals("77", dao.getRunningTraceId(context));

        JSONObject json = new JSONObject(dao.buildTraceUploadJson(context, "20210001", "77"));
        assertEquals("20210001", json.getString("cardId"));
        JSONArray points = json.getJSONArray("points");
        assertEquals(2, points.length());
        assertEquals("30.2", points.getJSONObject(1).getString("Latitude"));
        assertEquals("6000", points.getJSONObject(0).getString("bs"));
        assertEquals("", dao.buildTraceUploadJson(context, "20210001", "99"));

        dao.clearRunningTrace(context);
        assertEquals("", dao.getRunningTraceId(context));
    }

    @Test
    public void schedulesComeBackUpcomingOnlyAndCanBeDeleted() {
        ScheduleDao dao = ScheduleDao.getInstance();
        String[] cols = {"ScheduleId", "Title", "StartTime", "EndTime", "RemindTime", "Location"};
        dao.replaceValues(context, "scheduleInfo", cols,
                new String[]{"s1", "班会", "2099-01-01 08:00:00", "2099-01-01 09:00:00", "2099-01-01 07:50:00", "教室"});
        dao.replaceValues(context, "scheduleInfo", cols,
                new String[]{"s0", "旧会", "2000-01-01 08:00:00", "2000-01-01 09:00:00", "2000-01-01 07:50:00", "礼堂"});
        ArrayList<HashMap<String, String>> upcoming = new ArrayList<>();
        dao.loadUpcomingSchedules(context, upcoming);
        assertEquals(1, upcoming.size());
        assertEquals("班会", upcoming.get(0).get("Title"));

        dao.deleteSchedule(context, "s1");
        HashMap<String, String> item = new HashMap<>();
        dao.loadSchedule(context, "s1", item);
        assertNull(item.get("Title"));
    }

    @Test
    public void boundedListKeepsTheNewestInFront() {
        BoundedList<Integer> list = new BoundedList<>(5);
        for (int i = 1; i <= 7; i++) {
            list.add(0, i);
        }
        assertEquals(5, list.size());
        assertEquals(Integer.valueOf(7), list.get(0));
        assertEquals(Integer.valueOf(3), list.get(4));
    }

    @Test
    public void resultNotifierDeliversWithAndWithoutData() {
        List<Object> seen = new ArrayList<>();
        ResultNotifier.getInstance().addObserver((o, arg) -> seen.add(arg == null ? "none" : arg));
        int[] pressed = {0};
        PressListener listener = () -> pressed[0]++;
        ResultNotifier.getInstance().register(listener);
        ResultNotifier.getInstance().register(null);
        ResultNotifier.getInstance().registerWithData(null, 1);
        assertEquals("[none, none, 1]", seen.toString());
        assertEquals(1, pressed[0]);
    }
}
