/*
 * Sets up five polygon geofences with fixed four-vertex coordinates through the AMap
 * GeoFenceClient. It then listens for their broadcasts and reports, through callback, the fence
 * that was entered, or "未知区域" once every fence has reported without an entry. It also owns a
 * separate AMapLocationClient: startLocation creates and starts it, setLocationListener attaches
 * to it, and destroyLocation stops it. setLocationListener needs a prior successful startLocation.
 * The receiver calls callback, so fences need the two-argument constructor. removeFences undoes
 * addFences' registration.
 */
package com.lanmenix.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.amap.api.fence.GeoFenceClient;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.DPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ui.listener.TextListener;
import app.log.Log;

public class GeoFenceManager {

    private List<DPoint> mainCampusPoints; // 本部校区
    private List<DPoint> branchCampusPoints; // 分部校区
    private List<DPoint> medicalCampusPoints; // 医学院校区
    private List<DPoint> attachedSchoolPoints; // 附属小学
    private List<DPoint> nursingSchoolPoints; // 护理学院
    /**
     * Each name is the customId of the fence built from the list in the same position. The length,
     * five, is the count that triggers "未知区域".
     */
    private static final String[] fenceNames = { "示例高校本部校区", "示例高校分部校区", "示例高校医学院校区", "示例高校附小", "护理学院" };
    private GeoFenceClient geoFenceClient; // 地理围栏客户端
    private Context context;
    private TextListener callback;
    /**
     * Counts distinct known fences that have sent at least one event since the last addFences.
     */
    private int enteredCount = 0; // 进入地理围栏统计数量
    /**
     * Set.add returning false here is what stops a fence from being counted twice.
     */
    private final Set<String> reportedFences = new HashSet<>(); // 已报告过事件的围栏
    /**
     * Becomes true on the first GEOFENCE_IN and stays true until the next addFences.
     */
    private boolean inFence = false; // 是否在地理围栏内

    /**
     * Leaves callback null, so the receiver must not get a fence event for an instance built this
     * way.
     */
    public GeoFenceManager(Context context) {
        mainCampusPoints = new ArrayList<>();
        branchCampusPoints = new ArrayList<>();
        medicalCampusPoints = new ArrayList<>();
        attachedSchoolPoints = new ArrayList<>();
        nursingSchoolPoints = new ArrayList<>();
        this.context = context;
    }

    public GeoFenceManager(Context context, TextListener callback) {
        mainCampusPoints = new ArrayList<>();
        branchCampusPoints = new ArrayList<>();
        medicalCampusPoints = new ArrayList<>();
        attachedSchoolPoints = new ArrayList<>();
        nursingSchoolPoints = new ArrayList<>();
        this.context = context;
        this.callback = callback;
    }

    /**
     * Each call first removes the fences of the last call and starts counting again. Each DPoint
     * is latitude first, then longitude.
     */
    public void addFences() {
        // Unregisters the previous receiver first, so calling addFences again does not register
        // fenceReceiver twice.
        removeFences();
        enteredCount = 0;
        reportedFences.clear();
        inFence = false;
        // Clearing the lists stops a second call from appending another four vertices to each
        // polygon.
        for (List<DPoint> points : Arrays.asList(mainCampusPoints, branchCampusPoints, medicalCampusPoints,
                attachedSchoolPoints, nursingSchoolPoints))
            points.clear();
        // 添加本部校区电子围栏顶点坐标
        mainCampusPoints.add(new DPoint(36.050070, 103.856531));
        mainCampusPoints.add(new DPoint(36.045297, 103.854863));
        mainCampusPoints.add(new DPoint(36.043527, 103.862419));
        mainCampusPoints.add(new DPoint(36.048265, 103.864083));
        // 添加分部校区电子围栏顶点坐标
        branchCampusPoints.add(new DPoint(35.947631, 104.145147));
        branchCampusPoints.add(new DPoint(35.938511, 104.146053));
        branchCampusPoints.add(new DPoint(35.938726, 104.164528));
        branchCampusPoints.add(new DPoint(35.947600, 104.164318));
        // 添加医学院校区电子围栏顶点坐标
        medicalCampusPoints.add(new DPoint(36.048179, 103.864042));
        medicalCampusPoints.add(new DPoint(36.043530, 103.862420));
        medicalCampusPoints.add(new DPoint(36.042297, 103.867694));
        medicalCampusPoints.add(new DPoint(36.047135, 103.869310));
        // 添加附属小学电子围栏顶点坐标
        attachedSchoolPoints.add(new DPoint(36.043594, 103.862377));
        attachedSchoolPoints.add(new DPoint(36.042591, 103.862042));
        attachedSchoolPoints.add(new DPoint(36.042330, 103.863412));
        attachedSchoolPoints.add(new DPoint(36.043230, 103.863820));
        // 添加护理学院电子围栏顶点坐标
        nursingSchoolPoints.add(new DPoint(36.057937, 103.869324));
        nursingSchoolPoints.add(new DPoint(36.057046, 103.869013));
        nursingSchoolPoints.add(new DPoint(36.056533, 103.870818));
        nursingSchoolPoints.add(new DPoint(36.056910, 103.870993));

        // A fresh client per call; removeFences nulls the old one after removing its fences.
        geoFenceClient = new GeoFenceClient(context.getApplicationContext());

        // 监听进入、离开和停留事件
        geoFenceClient.setActivateAction(GeoFenceClient.GEOFENCE_STAYED
                | GeoFenceClient.GEOFENCE_IN | GeoFenceClient.GEOFENCE_OUT);

        // The name given here comes back as the "customId" extra that onReceive checks against
        // fenceNames.
        geoFenceClient.addGeoFence(mainCampusPoints, fenceNames[0]);
        geoFenceClient.addGeoFence(branchCampusPoints, fenceNames[1]);
        geoFenceClient.addGeoFence(medicalCampusPoints, fenceNames[2]);
        geoFenceClient.addGeoFence(attachedSchoolPoints, fenceNames[3]);
        geoFenceClient.addGeoFence(nursingSchoolPoints, fenceNames[4]);

        //  创建pendingIntent
        geoFenceClient.createPendingIntent("com.location.apis.geofencedemo.broadcast");

        // 注册地理围栏广播接收器
        IntentFilter fenceFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // This action must match the createPendingIntent string and the one tested in onReceive.
        // CONNECTIVITY_ACTION broadcasts also reach the receiver but fail that test.
        fenceFilter.addAction("com.location.apis.geofencedemo.broadcast");
        // From API 33 the receiver is registered as not exported, so only this app can deliver the
        // fence broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(fenceReceiver, fenceFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(fenceReceiver, fenceFilter);
        }
    }

    /**
     * Creates a new locationClient on every call, destroying the last one. interval is in
     * milliseconds and is used only when isOnceLocation is false; the request timeout is 8000 ms,
     * that is 8 s.
     */
    public void startLocation(boolean isOnceLocation, long interval, AMapLocationClientOption.AMapLocationPurpose purpose) {
        // 先销毁上一次的client
        destroyLocation();
        // 初始化client
        AMapLocationClient.updatePrivacyShow(context, true, true);
        // Both privacy calls precede construction of the client. The constructor is in a try
        // because it can throw, and on failure the method returns before any option is set.
        AMapLocationClient.updatePrivacyAgree(context, true);
        try {
            locationClient = new AMapLocationClient(context.getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        AMapLocationClientOption locationOption = new AMapLocationClientOption();

        // 高精度定位模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);

        // 是否单次定位
        locationOption.setOnceLocation(isOnceLocation);

        // The interval is set only for continuous mode. For example, false with 2000 requests a
        // fix about every 2000 ms.
        if (!isOnceLocation) {
            // 定位间隔时间
            locationOption.setInterval(interval);
        }

        // 不返回地址信息
        locationOption.setNeedAddress(false);

        // 设置定位请求超时时间
        locationOption.setHttpTimeOut(8000);

        // 是否开启定位缓存机制
        locationOption.setLocationCacheEnable(false);

        // 设置定位场景
        locationOption.setLocationPurpose(purpose);

        // A client reaching this point has just been built; the stop then start applies the new
        // option from a fresh run.
        if (null != locationClient) {
            locationClient.setLocationOption(locationOption);
            // 先停止再重新启动定位
            locationClient.stopLocation();
            locationClient.startLocation();
        }
    }

    /**
     * Replaced by each startLocation. destroyLocation stops it but keeps the reference.
     */
    private AMapLocationClient locationClient = null;

    /**
     * The null check makes this a no-op before addFences or when called twice, so
     * unregisterReceiver is only called while the receiver is registered.
     */
    public void removeFences() {
        if (geoFenceClient == null)
            return;
        geoFenceClient.removeGeoFence();
        context.unregisterReceiver(fenceReceiver);
        geoFenceClient = null;
    }

    public void setLocationListener(AMapLocationListener listener) {
        // Throws if startLocation has never created a client.
        locationClient.setLocationListener(listener);
    }

    public void destroyLocation() {
        if (locationClient != null) {
            // 停止定位
            locationClient.stopLocation();
            // 销毁定位客户端
            locationClient.onDestroy();
        }
    }

    /**
     * Handles fence broadcasts. Suppose all five fences report only GEOFENCE_OUT: enteredCount
     * climbs to 5 and "未知区域" is sent once. If one of them reports GEOFENCE_IN first, its name is
     * sent instead and "未知区域" is not.
     */
    private BroadcastReceiver fenceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Compares against the fence action only, so connectivity broadcasts from the same
            // filter are ignored.
            if (action.equals("com.location.apis.geofencedemo.broadcast")) {
                Bundle bundle = intent.getExtras();
                // A customId outside fenceNames is never counted, but its entry event is still
                // passed to callback.
                String customId = bundle.getString("customId");
                // Counts each known fence once, at its first event, whatever its status.
                boolean firstReport = Arrays.asList(fenceNames).contains(customId) && reportedFences.add(customId);
                if (firstReport)
                    Log.debug("Count:" + ++enteredCount);

                // The event value is compared against GeoFenceClient.GEOFENCE_IN to detect an
                // entry.
                int status = bundle.getInt("event");
                Log.debug("在围栏内，status：" + status);

                // One entry at any point before the count reaches five suppresses "未知区域".
                if (status == GeoFenceClient.GEOFENCE_IN) { // 进入围栏
                    inFence = true;
                    // The fence name is passed on at every entry event, not only the first.
                    callback.onTextSet(customId);
                }

                // Fires once per addFences: the first event of the fifth fence, with no entry yet,
                // gives "未知区域". Later events do not repeat it.
                if (firstReport && enteredCount == fenceNames.length) { // 所有已知的围栏都不能包含当前位置
                    // 如果已经确定进入一个围栏内了，就不再进行提示了
                    if (!inFence)
                        callback.onTextSet("未知区域");
                }
            }
        }
    };

}
