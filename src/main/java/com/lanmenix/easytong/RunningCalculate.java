/*
 * Runs a timed run session: it tracks elapsed time and distance from location fixes, stores each
 * fix locally under a trip id, and uploads the stored trace when the run ends. Pressing start
 * first checks that location is enabled and starts the keep-alive parts. It then runs task 3,
 * whose success sets tripId and calls startRun to begin the one-second tick loop and the location
 * service. Fixes arrive through the "location_in_background" broadcast into onLocationUpdate,
 * which adds filtered distance, updates pace and persists the point. Pressing stop tears
 * everything down, resets the display and runs task 4; a successful upload clears the stored
 * trace.
 */
package com.lanmenix.easytong;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.trace.TraceListener;
import com.lanmenix.keep.BackgroundLocator;
import com.lanmenix.keep.DeviceInfo;
import com.lanmenix.keep.LocationService;
import com.lanmenix.nongzhi.R;
import com.lanmenix.services.KeepAliveService;
import com.lanmenix.services.PlayerMusicService;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.BoundedList;
import com.lanmenix.utility.GeoFenceManager;
import com.lanmenix.utility.ScheduleDao;
import com.lanmenix.utility.ScreenStateMonitor;
import com.lanmenix.utility.SinglePixelManager;
import com.lanmenix.utility.StatusBarUtils;
import app.log.Log;
import app.ui.listener.ItemListener;
import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import java.lang.ref.WeakReference;
import java.util.List;

public class RunningCalculate extends BaseActivity implements View.OnClickListener, ItemListener, TraceListener {

    /**
     * Keeps only a weak reference to the activity, so queued delayed ticks do not keep a destroyed
     * activity reachable.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<RunningCalculate> activityRef;

        private MessageHandler(RunningCalculate activity) {
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Only message 1 does anything: each one advances the clock through updateTimerDisplay and
         * reposts itself after 1000 ms, forming the tick loop. Any other what value is ignored.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            RunningCalculate activity = activityRef.get();
            if (activity == null) {
                return;
            } else if (msg.what == 1) {
                // Checked before reposting, so setting stopped to true ends the chain at the next
                // tick.
                if (!activity.stopped) {
                    activity.updateTimerDisplay();
                    activity.timerHandler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        }
    }

    private TextView backText;
    private String[] locationPermissions = {"android.permission.ACCESS_COARSE_LOCATION"};
    private EditText logView;
    private Button actionButton;
    /**
     * Guards the tick loop. It is cleared in startRun and set when the user stops.
     */
    private boolean stopped = false;
    /**
     * True from a successful initiation until stop. It selects the start or stop branch of the
     * action button and blocks leaving by back key or title.
     */
    private boolean running = false;

    // 累计距离
    private float totalDistance = 0;
    // 上一次的距离
    private String lastDistanceText = "";
    // 时间显示
    private TextView minuteText, secondText;
    /**
     * Wall-clock start of the run; formatElapsed and resumeTimer measure from it.
     */
    private long startMillis;
    private final MessageHandler timerHandler = new MessageHandler(this);
    // 已运动秒数
    private long elapsedSeconds;
    /**
     * "HH:mm" of the start, stored with every persisted point.
     */
    private String startTime;

    private TextView distanceText, calorieText, speedText;

    private BackgroundLocator backgroundLocator;
    private SinglePixelManager singlePixelManager;

    // 每公里配速
    private String paceText = "";

    private PowerManager.WakeLock wakeLock;

    /**
     * Collects the correction results reported by the trace callbacks and mirrors them into
     * logView; emptied on stop.
     */
    private StringBuilder logBuffer = new StringBuilder();//定位日志

    /**
     * Keys the stored points and the upload. It comes from the initiation result ("0" when empty),
     * or from a leftover stored trace found in onCreate.
     */
    private String tripId;
    //本次结束是否发出了上传（没有点时不发）
    private boolean uploadSent;

    /**
     * Latest fixes with the newest at index 0, as calcRecentDistance expects; replaced by a fresh
     * list on stop.
     */
    private BoundedList<LatLng> recentPoints = new BoundedList<>(5);

    private GeoFenceManager geoFenceManager;

    private ScreenStateMonitor screenMonitor;
    private ActivityHelper appHelper;
    /**
     * While the screen is off the single-pixel manager is started, and it is finished when the
     * screen comes back on. Registered on start and unregistered in stopKeepAliveParts.
     */
    private ScreenStateMonitor.ScreenStateListener screenStateListener = new ScreenStateMonitor.ScreenStateListener() {
        @Override
        public void onScreenOn() {
            singlePixelManager.finish();
        }

        @Override
        public void onScreenOff() {
            singlePixelManager.start();
        }

        @Override
        public void onUserPresent() {
        }
    };

    /**
     * Returns the metres to credit for the newest fix (index 0): its distance to the previous fix
     * (index 1). It returns 0 with fewer than two points or a jump over 50 m. It also returns 0
     * when any older fix is closer to the newest than the previous one is, which treats the move
     * as jitter rather than progress. Example: d(0,1)=8, d(0,2)=12, d(0,3)=20 gives 8; if
     * d(0,2)=5, it gives 0.
     */
    private float calcRecentDistance(BoundedList<LatLng> points) {
        if (points.size() < 2) {
            return 0.0f;
        }
        float distance = AMapUtils.calculateLineDistance(points.get(0), points.get(1));
        if (distance > 50.0f) {
            return 0.0f;
        }
        if (points.size() == 2) {
            return distance;
        }
        // check if distance is increasing
        boolean anomalous = false;
        for (int i = 2; i < points.size(); i++) {
            if (distance > AMapUtils.calculateLineDistance(points.get(0), points.get(i))) {
                anomalous = true;
                break;
            }
        }
        return anomalous ? 0.0f : distance;
    }

    /**
     * Whole seconds since startMillis, written as minutes, a dot and two-digit seconds, with
     * minutes not wrapped: 3725 s gives "62.05".
     */
    private String formatElapsed() {
        long duration = (System.currentTimeMillis() - startMillis) / 1000;
        long minute = duration / 60;
        long second = duration % 60;
        return minute + "." + (second < 10 ? "0" + second : "" + second);
    }

    private void bindViews() {
        distanceText = (TextView) findViewById(R.id.running_calculate_kms);
        calorieText = (TextView) findViewById(R.id.running_calculate_calorie);
        speedText = (TextView) findViewById(R.id.running_calculate_velocity);
        actionButton = (Button) findViewById(R.id.running_calculate_action);
        actionButton.setOnClickListener(this);
        minuteText = (TextView) findViewById(R.id.mint);
        secondText = (TextView) findViewById(R.id.sec);
        logView = (EditText) findViewById(R.id.tv_log);
        backText = (TextView) findViewById(R.id.running_title_back);
        backText.setOnClickListener(this);
        findViewById(R.id.btn_test).setOnClickListener(this);
    }

    private BroadcastReceiver backgroundLocationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // A latitude or longitude of 0, which is also the default when the extra is absent, is
            // dropped. Note the call takes longitude first.
            if (action.equals("location_in_background")) {
                Bundle bundle = intent.getExtras();
                double lat = bundle.getDouble("Latitude", 0d);
                double lng = bundle.getDouble("Longitude", 0d);
                if (lat != 0 && lng != 0) {
                    onLocationUpdate(lng, lat);
                }
            }
        }
    };

    /**
     * Not cancelable; confirm opens the system location settings. Neither button starts the run,
     * so the user must press start again.
     */
    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("打开位置信息");
        builder.setMessage("跑步应用需要打开位置信息");
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(
                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Ticks can lag while the activity is in the background, so the count is rebuilt from the wall
     * clock. One is subtracted because updateTimerDisplay adds it back: 125 s real gives 124, then
     * 125 is shown. It only applies during a run after at least one tick.
     */
    private void resumeTimer() {
        if (!stopped && elapsedSeconds > 0) {
            elapsedSeconds = (System.currentTimeMillis() - startMillis) / 1000 - 1;
            updateTimerDisplay();
        }
    }

    /**
     * Besides keeping the screen on, it forces full window brightness.
     */
    private void keepScreenOn() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.screenBrightness = 1.0F;
        window.setAttributes(attrs);
    }

    private void startKeepAlive() {
        Intent intent = new Intent(this, KeepAliveService.class);
        // From API 26 a background app must use startForegroundService for this service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void startMusic() {
        startService(new Intent(this, PlayerMusicService.class));
    }

    /**
     * Called only after initiation succeeds. The empty message is handled after this method
     * returns on the same looper, so stopped is already false by then, and the first tick shows
     * 00:01 at once. Without the permission, the location service starts later via the grant
     * callback.
     */
    private void startRun() {
        startMillis = System.currentTimeMillis();
        startTime = ActivityHelper.formatDate("HH:mm");
        elapsedSeconds = 0;
        timerHandler.sendEmptyMessage(1);
        stopped = false;
        actionButton.setBackgroundResource(R.drawable.running_btn_stop);
        actionButton.setText("结束");
        if (EasyPermissions.hasPermissions(this, locationPermissions)) {
            startLocationService();
        } else {
            EasyPermissions.requestPermissions(this, getString(R.string.perms_location), 1001, locationPermissions);
        }
    }

    private void stopKeepAlive() {
        Intent intent = new Intent(this, KeepAliveService.class);
        stopService(intent);
    }

    private void sendStopBroadcast() {
        Intent broadcast = DeviceInfo.createStopIntent();
        sendBroadcast(broadcast);
    }

    private void stopMusic() {
        stopService(new Intent(this, PlayerMusicService.class));
    }

    // 结束开始跑步时启动的保活：亮灭屏监听、后台定位、前台与播放服务、唤醒锁
    private void stopKeepAliveParts() {
        screenMonitor.unregister();
        backgroundLocator.stop();
        stopKeepAlive();
        stopMusic();
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Each fix goes in at the front of recentPoints, and the filtered step is added to
     * totalDistance in metres. Kilometres are rounded through formatDecimal and parsed back. Pace
     * is minutes per km from elapsedSeconds: 690 s over 2 km gives 5.75, shown as 5'45'' with
     * paceText "5.45".
     */
    private void onLocationUpdate(double longitude, double latitude) {
            LatLng last = new LatLng(latitude, longitude);
            recentPoints.add(0, last);
            if (recentPoints.size() > 1) {
                // 进行判断是否出界和路程增加
                float stepDistance = calcRecentDistance(recentPoints);
                totalDistance += stepDistance;
                float rawKms = totalDistance / 1000;
                float kms = Float.parseFloat(ActivityHelper.formatDecimal(rawKms));
                Log.debug("Distance:" + kms+"kms");
                // Also keeps the pace division from dividing by zero before any distance has
                // counted.
                if (kms > 0.000) {
                    lastDistanceText = ActivityHelper.formatDecimal(kms);
                    distanceText.setText(lastDistanceText);
                    // 计算配速相关的数值
                    float pace = ((float) elapsedSeconds / 60) / kms;
                    int paceMinutes = (int) pace;
                    int sec = (int) ((pace - Math.floor(pace)) * 60);
                    paceText = paceMinutes + "." + (sec < 10 ? "0" + sec : "" + sec);
                    speedText.setText(paceMinutes + "'" + sec + "''");
                }
            }
            Log.debug("mLatitude:" + latitude + ", mLongitude:" + longitude + "," + ActivityHelper.formatDate("MM-dd HH:mm:ss"));
            // Every fix is persisted, including the first and zero-distance ones, with the last
            // known pace and distance text.
            ScheduleDao.getInstance().insertRunningTrace(RunningCalculate.this, tripId, latitude + "", longitude + "", System.currentTimeMillis() + "", ActivityHelper.formatDate("yyyy-MM-dd"), startTime, ActivityHelper.formatDate("HH:mm"), formatElapsed(), paceText, lastDistanceText, "0", "0");
    }


    /**
     * Minutes wrap at 60, so hours are not shown: 3725 s displays 02:05.
     */
    private void updateTimerDisplay() {
        elapsedSeconds += 1;
        int minute = (int) (elapsedSeconds / 60) % 60;
        int second = (int) (elapsedSeconds % 60);
        minuteText.setText(minute < 10 ? "0" + minute : "" + minute);
        secondText.setText(second < 10 ? "0" + second : "" + second);
    }


    /**
     * Failure of task 3 means the run never started, so the keep-alive parts are torn down. For
     * task 4 a toast is shown only if data was actually sent. The stored trace stays, so onCreate
     * retries it next time.
     */
    @Override
    public void onTaskFailed(int callingId) {
        actionButton.setEnabled(true);
        // 3: initiation 任务，4: add 任务
        switch (callingId) {
            case 3:
                stopKeepAliveParts();
                appHelper.showToast(appHelper.getMsgText("initiation"));
                break;
            case 4:
                if (uploadSent)
                    appHelper.showToast(appHelper.getMsgText("add"));
                break;
            default:
                break;
        }

    }

    /**
     * Task 3 starts the run only when checkResultCode passes, and otherwise undoes the keep-alive
     * parts. Task 4 clears the stored trace only on an ok result.
     */
    @Override
    public void onTaskSucceeded(int callingId) {
        actionButton.setEnabled(true);
        switch (callingId) {
            case 3:
                tripId = appHelper.getDataField("initiation", "trid");
                tripId = "".equals(tripId) ? "0" : tripId;
                if (appHelper.checkResultCode("initiation")) {
                    running = true;
                    startRun();
                } else {
                    stopKeepAliveParts();
                    appHelper.showToast("连接服务器失败");
                }
                break;
            case 4:
                if (appHelper.isResultOk("add")) {
                    ScheduleDao.getInstance().clearRunningTrace(this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Also invoked by EasyPermissions once request 1001 is granted. The application context starts
     * the service.
     */
    @AfterPermissionGranted(1001)
    private void startLocationService() {
        Intent locationIntent = new Intent(this, LocationService.class);
        getApplicationContext().startService(locationIntent);
    }


    /**
     * Builds and sends the request for a task id. Task 4 builds JSON from the points stored under
     * tripId. Empty JSON means no points, so nothing is sent and false is returned; uploadSent
     * records this for onTaskFailed.
     */
    @Override
    public boolean runTask(int callingId) {
        String params;
        boolean result = false;
        switch (callingId) {
            case 3:
                params = "cardId=" + appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
                result = appHelper.checkSecureMatch("https://203.0.113.10/app_running/api/", "initiation", params);
                break;
            case 4:
                params = appHelper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
                String traceData = ScheduleDao.getInstance().buildTraceUploadJson(this, params, tripId);
                Log.debug("traceData:" + traceData);
                uploadSent = !"".equals(traceData);
                if (uploadSent) {
                    result = appHelper.checkSecureMatch("https://203.0.113.10/app_running/api/", "add", traceData);
                }
                break;
            default:
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.running_title_back:
                if (!running) {
                    finish();
                } else {
                    appHelper.showToast("正在跑步");
                }
                break;
            case R.id.running_calculate_action:
                if (!running) {
                    if (!appHelper.isLocationEnabled()) {
                        showLocationDialog();
                        return;
                    } else {
                        // The button stays disabled until task 3 reports back. The keep-alive
                        // parts start before the request, so both failure paths of task 3 must
                        // undo them.
                        actionButton.setEnabled(false);
                        screenMonitor.register(screenStateListener);
                        backgroundLocator = BackgroundLocator.create(this);
                        backgroundLocator.start();
                        startKeepAlive();
                        startMusic();
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example.smartandroid:mywakrlock");
                        // Not reference counted, so a single release frees it.
                        wakeLock.setReferenceCounted(false);
                        wakeLock.acquire();
                        appHelper.startTask(RunningCalculate.this, 3);
                    }
                } else {
                    // Tears down, resets counters and display, then uploads with task 4. tripId is
                    // kept, so the upload covers this trip.
                    running = false;
                    stopKeepAliveParts();
                    formatElapsed();
                    sendStopBroadcast();
                    timerHandler.sendEmptyMessage(0);
                    stopped = true;

                    actionButton.setBackgroundResource(R.drawable.running_btn_start);
                    actionButton.setText("开始");
                    minuteText.setText("00");
                    secondText.setText("00");
                    speedText.setText("0'00");
                    calorieText.setText("0");
                    distanceText.setText("0.00");
                    totalDistance = 0;
                    recentPoints = new BoundedList<>(5);
                    lastDistanceText = "";
                    paceText = "";
                    logBuffer.delete(0, logBuffer.length());
                    logView.setText("");
                    if (paceText == null) {
                        return;
                    }
                    actionButton.setEnabled(false);
                    appHelper.startTask(RunningCalculate.this, 4);
                }
                break;
            case R.id.btn_test:
                Log.debug("点击了关闭。。。");
                // Stops only the location service; the run, timer and keep-alive parts carry on.
                stopService(new Intent(this, LocationService.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        keepScreenOn();
        setContentView(R.layout.running_calculate);
        StatusBarUtils.applyLightStatusBar(this);
        appHelper = new ActivityHelper(this);
        bindViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("location_in_background");
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(this, backgroundLocationReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        screenMonitor = new ScreenStateMonitor(this);
        singlePixelManager = SinglePixelManager.getInstance(this);
        //获取未上传的轨迹的ID
        tripId = ScheduleDao.getInstance().getRunningTraceId(this);
        // A stored trace that was never uploaded is sent right away.
        if (!"".equals(tripId)) {
            Log.debug("存在未上传的轨迹" + tripId + "");
            appHelper.startTask(RunningCalculate.this, 4);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (wakeLock != null) {
            wakeLock.release();
        }
        // A run still in progress is torn down and its trace uploaded.
        if (running) {
            stopKeepAliveParts();
            appHelper.startTask(RunningCalculate.this, 4);
        }
        if (geoFenceManager != null) {
            geoFenceManager.destroyLocation();
        }
        unregisterReceiver(backgroundLocationReceiver);
    }

    /**
     * Trace-correction callback: appends the result and distance to the log and moves the cursor
     * to the end of the trimmed text.
     */
    @Override
    public void onFinished(int lineId, List<LatLng> linePoints, int distance, int waitingTime) {
        Log.debug("纠偏完成；" + linePoints.size());
        logBuffer.append(ActivityHelper.formatDate("yy-MM-dd:HH:mm:ss") + ",纠偏成功，距离：" + distance + "\n");
        logView.setText(logBuffer.toString());
        logView.setSelection(logView.getText().toString().trim().length());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed during a run, as the title back button is.
        if ((keyCode == KeyEvent.KEYCODE_BACK && running)) {
            appHelper.showToast("正在跑步");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestFailed(int lineId, String errorMessage) {
        Log.debug("纠偏失败；" + errorMessage);
        logBuffer.append(ActivityHelper.formatDate("yy-MM-dd:HH:mm:ss") + ",纠偏失败：" + errorMessage + "\n");
        logView.setText(logBuffer.toString());
        logView.setSelection(logView.getText().toString().trim().length());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Forwarding lets EasyPermissions run the @AfterPermissionGranted(1001) method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumeTimer();
    }

    /**
     * Logs only the segment count of an intermediate correction step.
     */
    @Override
    public void onTraceProcessing(int lineId, int index, List<LatLng> segments) {
        Log.debug("纠偏完成；" + segments.size());
    }

}
