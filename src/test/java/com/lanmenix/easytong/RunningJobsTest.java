/*
 * Tests the running feature: the records screen RunningStart, the live run RunningCalculate with
 * its services, wake lock and screen receiver, the map screen RunningMain and the trace map
 * RunningTrace. Runs are seeded into or read back from the test server's runs array and the local
 * ScheduleDao store. GPS fixes are pushed straight into the BackgroundLocator singleton, and time
 * moves forward by idling the main looper. The helpers read shadow queues that empty as they are
 * read, and reach into AMap's private fields by reflection to see what the map holds.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Polyline;
import com.lanmenix.keep.BackgroundLocator;
import com.lanmenix.keep.LocationService;
import com.lanmenix.nongzhi.R;
import com.lanmenix.services.KeepAliveService;
import com.lanmenix.services.PlayerMusicService;
import com.lanmenix.utility.ApiRequest2;
import com.lanmenix.utility.ScheduleDao;
import com.lanmenix.utility.ScreenStateMonitor;
import com.lanmenix.utility.TestState;

import app.dialog.InstructionDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RunningJobsTest extends TestState {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Location permissions are granted and location is switched on before every test, so
        // starting a run is not stopped by a prompt or the location-settings dialog unless a test
        // changes this.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
    }

    /**
     * Builds one stored point of a run; only the date pbsj, lc, pbsc and pjps vary. Start and end
     * are fixed at 07:10 and 07:40, and kll and bs are "0", which is why a record's kll reads as 0
     * with its unit.
     */
    private static JSONObject point(String date, String lc, String pbsc, String pjps) throws Exception {
        return new JSONObject().put("Latitude", "36.06").put("Longitude", "103.84").put("Time", "1").put("pbsj", date)
                .put("kssj", "07:10").put("jssj", "07:40").put("pbsc", pbsc).put("pjps", pjps).put("lc", lc)
                .put("kll", "0").put("bs", "0");
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tap(android.view.View view, float x, float y) {
        // A down and an up at the same instant and place make the view see a tap at (x, y) in its
        // own coordinates, so the hit row or header is chosen by position.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The position the AMap location client hands its listener. */
    private static void locate(double latitude, double longitude) {
        // Skips the real location client by calling the singleton's listener directly. Idling the
        // main looper afterwards runs the update posted to the screen before any assertion.
        AMapLocation location = new AMapLocation("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        BackgroundLocator.getInstance(RuntimeEnvironment.getApplication()).onLocationChanged(location);
        ShadowLooper.idleMainLooper();
    }

    private List<String> services(boolean stopped) {
        // Pops every queued started or stopped service intent and returns their class names.
        // Because the queue empties as it is read, one call before an action discards entries left
        // by earlier steps.
        List<String> names = new ArrayList<>();
        for (Intent i; (i = stopped ? shadowOf(app).getNextStoppedService() : shadowOf(app).getNextStartedService()) != null; ) {
            names.add(i.getComponent().getClassName());
        }
        return names;
    }

    private boolean screenMonitorRegistered() {
        // True while any registered receiver is a ScreenStateMonitor.ScreenReceiver, which shows
        // whether the run's screen monitor is in place.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof ScreenStateMonitor.ScreenReceiver) return true;
        }
        return false;
    }

    /** The points of the line the map holds (the map keeps its overlays by id in its overlay layer). */
    private static List<LatLng> polylinePoints(AMap map) throws Exception {
        // Reads AMap's private mapDelegate, takes its overlay layer and scans each of the layer's
        // fields for a Map, returning the points of the first Polyline found in one. Null means
        // the map holds no line.
        Field delegate = AMap.class.getDeclaredField("mapDelegate");
        delegate.setAccessible(true);
        Object layer = ((com.autonavi.base.amap.api.mapcore.IAMapDelegate) delegate.get(map)).getGlOverlayLayer();
        for (Field field : layer.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            if (field.get(layer) instanceof Map) {
                for (Object overlay : ((Map<?, ?>) field.get(layer)).values()) {
                    if (overlay instanceof Polyline) return ((Polyline) overlay).getPoints();
                }
            }
        }
        return null;
    }

    @Test
    public void recordsShowThisYearsTotalsAndMonthsWithTheInstructionsOnceOnHuawei() throws Exception {
        // Seeds three runs this year: 3.00 + 2.50 + 4.50 = 10.00 km over 3 runs, an average of
        // 3.33. The time figures agree with each pbsc read as minutes and seconds: 15:30 + 14:00 +
        // 40:30 is 70 minutes, shown as 1.17 hours, and February's 14:00 + 40:30 is 54.5 minutes.
        String year = Year.now().toString();
        JSONArray runs = server.state.getJSONArray("runs");
        runs.put(new JSONObject().put("trid", "11").put("cardId", "20210001").put("points", new JSONArray().put(point(year + "-01-15", "3.00", "15.30", "5.10"))));
        runs.put(new JSONObject().put("trid", "12").put("cardId", "20210001").put("points", new JSONArray().put(point(year + "-02-03", "2.50", "14.00", "5.36"))));
        runs.put(new JSONObject().put("trid", "13").put("cardId", "20210001").put("points", new JSONArray().put(point(year + "-02-20", "4.50", "40.30", "9.00"))));
        TestState.login("20210001", "pass1234");
        // The brand is set before the screen opens, because the instructions dialog is expected on
        // this first open.
        ShadowBuild.setBrand("HUAWEI");

        RunningStart start = Robolectric.buildActivity(RunningStart.class).setup().visible().get();
        TestState.settle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof InstructionDialog);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals("10.00", text(start, R.id.running_start_distance_sum));
        assertEquals("3", text(start, R.id.running_start_count));
        assertEquals("1.17", text(start, R.id.running_start_time_sum));
        assertEquals("小时", text(start, R.id.running_start_time_type));
        assertEquals("3.33", text(start, R.id.running_start_distance_average));
        ExpandableListView list = start.findViewById(R.id.running_start_list);
        // Two month groups, newest first: February with its two runs is group 0.
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        Map<?, ?> february = (Map<?, ?>) list.getExpandableListAdapter().getGroup(0);
        assertEquals("2月", february.get("YF"));
        assertEquals("共2次 · 54.5分钟", february.get("timeSum"));

        // The point falls on the month header pinned at the top of the list, and tapping it must
        // expand February.
        tap(list, 20, 10); // on the pinned month header
        assertTrue(list.isGroupExpanded(0));
        // The first child is February's newest run, the one on the 20th, whose pjps of 9.00 shows
        // as 9'00''.
        Map<?, ?> latest = (Map<?, ?>) list.getExpandableListAdapter().getChild(0, 0);
        assertEquals("2月20日  07:10", latest.get("runningTime"));
        assertEquals("9'00''", latest.get("pjpsS"));
        assertEquals("0大卡", latest.get("kll"));

        start.findViewById(R.id.running_instruction).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Empties the queue so the next check sees only what the start button launches.
        while (shadowOf(start).getNextStartedActivity() != null) {
            // earlier starts
        }
        start.findViewById(R.id.running_start_btn).performClick();
        assertEquals(RunningCalculate.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());

        // A second open of the screen must add no shown dialog, so the instructions appear only
        // the first time.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(RunningStart.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void refusedPermissionsOfferTheSettings() throws Exception {
        TestState.login("20210001", "pass1234");
        RunningStart start = Robolectric.buildActivity(RunningStart.class).setup().get();
        // The screen requests its permissions on open, phone state among them.
        String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.READ_PHONE_STATE));
        int shown = ShadowDialog.getShownDialogs().size();
        // A zero-filled array means every permission is granted, since PERMISSION_GRANTED is 0,
        // and that must show nothing. A single -1 (PERMISSION_DENIED) must show the dialog whose
        // positive button opens this app's details page in system settings.
        start.onRequestPermissionsResult(0, asked, new int[asked.length]); // all granted
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        int[] refused = new int[asked.length];
        refused[0] = -1;
        start.onRequestPermissionsResult(0, asked, refused);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前应用缺少必要权限。\n\n请点击\"设置\"-\"权限\"-打开所需权限", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(start).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lanmenix.nongzhi", settings.getDataString());
    }

    @Test
    public void aRunIsMeasuredSavedUploadedAndShownInTheRecordsAndTheTrace() throws Exception {
        TestState.login("20210001", "pass1234");
        ActivityController<RunningCalculate> controller = Robolectric.buildActivity(RunningCalculate.class).setup();
        RunningCalculate run = controller.get();
        // Drains services started earlier, so the check after the tap sees only those the run
        // starts.
        services(false);
        // Starting a run must launch the keep-alive, music and location services, register the
        // screen receiver, take a wake lock and relabel the button.
        run.findViewById(R.id.running_calculate_action).performClick();
        TestState.settle();
        assertTrue(services(false).containsAll(List.of(KeepAliveService.class.getName(), PlayerMusicService.class.getName(), LocationService.class.getName())));
        assertTrue(screenMonitorRegistered());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("结束", text(run, R.id.running_calculate_action));
        // A LocationService is created and started here so the test can later see whether it stops
        // itself when the run ends.
        ServiceController<LocationService> location = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);

        // Ten fixes 12 seconds apart, each 0.0003 degrees of latitude further north. The nine
        // steps span 0.0027 degrees, about 0.30 km at roughly 111 km per degree.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(12, java.util.concurrent.TimeUnit.SECONDS);
            locate(36.0600 + i * 0.0003, 103.8400);
        }
        assertEquals("0.30", text(run, R.id.running_calculate_kms));
        assertEquals("01", text(run, R.id.mint));
        assertEquals("59", text(run, R.id.sec));
        // 1.98 / 0.30 = 6.6 minutes per km, and 0.6 of a minute is 36 seconds.
        assertEquals("6'36''", text(run, R.id.running_calculate_velocity)); // 1.98 minutes over 0.30 km
        // While a run is going, back must only toast and keep the screen open.
        run.findViewById(R.id.running_title_back).performClick();
        assertEquals("正在跑步", ShadowToast.getTextOfLatestToast());
        assertFalse(run.isFinishing());

        // A second tap ends the run and resets the screen; the timer's reset is read after a pause
        // and resume.
        run.findViewById(R.id.running_calculate_action).performClick();
        TestState.settle();
        assertEquals("0.00", text(run, R.id.running_calculate_kms));
        assertEquals("开始", text(run, R.id.running_calculate_action));
        controller.pause().resume();
        assertEquals("00", text(run, R.id.mint));
        // Ending stops the two helper services, lets LocationService stop itself, unregisters the
        // receiver and releases the wake lock. Once the upload is done no trace id is left stored,
        // and the server's newest run holds all ten points, the last at 0.30.
        assertTrue(services(true).containsAll(List.of(KeepAliveService.class.getName(), PlayerMusicService.class.getName())));
        assertTrue(shadowOf(location.get()).isStoppedBySelf());
        assertFalse(screenMonitorRegistered());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("", ScheduleDao.getInstance().getRunningTraceId(run));
        JSONArray runs = server.state.getJSONArray("runs");
        JSONArray points = runs.getJSONObject(runs.length() - 1).getJSONArray("points");
        assertEquals(10, points.length());
        assertEquals("0.30", points.getJSONObject(9).getString("lc"));

        // The records screen then counts exactly that one run.
        RunningStart start = Robolectric.buildActivity(RunningStart.class).setup().get();
        TestState.settle();
        assertEquals("1", text(start, R.id.running_start_count));
        assertEquals("0.30", text(start, R.id.running_start_distance_sum));

        // a run stopped before its first position sends no upload, and shows no upload message
        ShadowToast.reset();
        run.findViewById(R.id.running_calculate_action).performClick();
        TestState.settle();
        run.findViewById(R.id.running_calculate_action).performClick();
        TestState.settle();
        assertEquals(0, ShadowToast.shownToastCount());

        // a run whose screen is destroyed stops what it started
        run.findViewById(R.id.running_calculate_action).performClick();
        TestState.settle();
        // Drains earlier stop entries, so only the services stopped by destroying the screen are
        // checked.
        services(true);
        controller.destroy();
        assertTrue(services(true).containsAll(List.of(KeepAliveService.class.getName(), PlayerMusicService.class.getName())));
        assertFalse(screenMonitorRegistered());
    }

    @Test
    public void aRunSavedFromBeforeIsUploadedWhenTheScreenOpens() throws Exception {
        TestState.login("20210001", "pass1234");
        // The server holds trace 7 with no points, and the local store holds a finished 0.50 km
        // run under that id. Opening the run screen must upload it and clear the stored id.
        server.state.getJSONArray("runs").put(new JSONObject().put("trid", "7").put("cardId", "20210001").put("points", new JSONArray()));
        ScheduleDao.getInstance().insertRunningTrace(app, "7", "36.06", "103.84", "1", "2026-05-01", "07:00", "07:05", "5.00", "10.00", "0.50", "0", "0");
        RunningCalculate run = Robolectric.buildActivity(RunningCalculate.class).setup().get();
        TestState.settle();
        assertEquals("", ScheduleDao.getInstance().getRunningTraceId(run));
        // The seeded run was appended after the run the test server already holds, so it sits at
        // runs[1].
        assertEquals("0.50", server.state.getJSONArray("runs").getJSONObject(1).getJSONArray("points").getJSONObject(0).getString("lc"));
    }

    @Test
    public void startNeedsLocationOnAndEndsItsPartsWhenTheServerCannotBeReached() throws Exception {
        TestState.login("20210001", "pass1234");
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location off, start must show a dialog whose positive button opens the location
        // settings, and no screen receiver may be registered.
        shadowOf(manager).setLocationEnabled(false);
        RunningCalculate run = Robolectric.buildActivity(RunningCalculate.class).setup().get();
        run.findViewById(R.id.running_calculate_action).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(run).getNextStartedActivity().getAction());
        assertFalse(screenMonitorRegistered());

        shadowOf(manager).setLocationEnabled(true);
        // Pointing the client at port 1 on the loopback address makes the start request fail to
        // connect. The screen must show the network toast and undo what it began, leaving the
        // button enabled and back free to finish the screen.
        System.setProperty(ApiRequest2.SERVER_SETTING, "http://127.0.0.1:1");
        run.findViewById(R.id.running_calculate_action).performClick();
        TestState.settle();
        assertEquals("网络连接失败，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertFalse(screenMonitorRegistered());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(run.findViewById(R.id.running_calculate_action).isEnabled());
        run.findViewById(R.id.running_title_back).performClick();
        assertTrue(run.isFinishing());
    }

    @Test
    public void mapShowsTheUsersPlaceAndOpensTheRunAndTheTrace() throws Exception {
        // This test runs as the second test user.
        TestState.login("t1001", "teach5678");
        RunningMain main = Robolectric.buildActivity(RunningMain.class).setup().get();
        AMap map = ((MapView) main.findViewById(R.id.map)).getMap();
        assertTrue(map.isMyLocationEnabled());
        // The delegate keeps the map's location listener in a private field somewhere in its class
        // chain. Every class's fields are therefore searched, and each listener found is handed a
        // fix at 36.06, 103.84.
        Field delegate = AMap.class.getDeclaredField("mapDelegate");
        delegate.setAccessible(true);
        Object mapDelegate = delegate.get(map);
        for (Class<?> c = mapDelegate.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                field.setAccessible(true);
                if (field.get(mapDelegate) instanceof LocationSource.OnLocationChangedListener) {
                    Location place = new Location("gps");
                    place.setLatitude(36.06);
                    place.setLongitude(103.84);
                    ((LocationSource.OnLocationChangedListener) field.get(mapDelegate)).onLocationChanged(place);
                }
            }
        }
        assertEquals(36.06, map.getMyLocation().getLatitude(), 1e-9);
        main.findViewById(R.id.main_running_start).performClick();
        assertEquals(RunningCalculate.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.main_running_my_trace).performClick();
        assertEquals(RunningTrace.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // The trace screen draws the server's first run, whose three points end at latitude
        // 36.0619.
        RunningTrace trace = Robolectric.buildActivity(RunningTrace.class).setup().get();
        TestState.settle();
        List<LatLng> line = polylinePoints(((MapView) trace.findViewById(R.id.running_trace_map)).getMap());
        assertEquals(3, line.size());
        assertEquals(36.0619, line.get(2).latitude, 1e-9);

        // a trip with no recorded points opens without a line
        server.state.getJSONArray("runs").getJSONObject(0).put("points", new JSONArray());
        trace = Robolectric.buildActivity(RunningTrace.class).setup().get();
        TestState.settle();
        // polylinePoints returns null when the map holds no Polyline, so this shows no line was
        // drawn.
        assertNull(polylinePoints(((MapView) trace.findViewById(R.id.running_trace_map)).getMap()));
    }
}
