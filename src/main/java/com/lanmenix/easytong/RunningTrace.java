/*
 * Shows one recorded running track on an AMap map as a red line. onCreate sets up the MapView and
 * starts task 1. runTask(1) sends the fixed sid, tid and trid values, with page 1 and page size
 * 500, to the "Trsearch" endpoint. onTaskSucceeded(1) turns the returned points into LatLng
 * values, centres the camera on the first point and draws the polyline. The remaining lifecycle
 * methods forward to the MapView, as the map library requires.
 */
package com.lanmenix.easytong;

import android.graphics.Color;
import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolylineOptions;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import app.ui.listener.ItemListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RunningTrace extends BaseActivity implements ItemListener {
    private ActivityHelper dataHelper;
    private long studentId = 45358;
    private long terminalId = 156934818;
    private long trackId = 98;
    private AMap aMap;
    private MapView mapView;

    @Override
    public void onTaskFailed(int tag) {
    }

    @Override
    public void onTaskSucceeded(int tag) {
        if (tag == 1) {
            // Each point must carry numeric Latitude and Longitude strings; Double.parseDouble
            // throws on a missing or malformed value.
            ArrayList<HashMap<String, String>> locationList = dataHelper.getTrackPoints();
            List<LatLng> recordLatList = new ArrayList<>();
            for (HashMap<String, String> hashMap : locationList) {
                recordLatList.add(new LatLng(Double.parseDouble(hashMap.get("Latitude")),
                        Double.parseDouble(hashMap.get("Longitude"))));
            }
            // With no points the method returns early, so neither the camera nor the map is
            // changed.
            if (recordLatList.isEmpty()) return;//没有轨迹点
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.addAll(recordLatList).width(10).color(Color.argb(255, 255, 0, 0));//绘制红色轨迹
            // The camera targets the first point with zoom 18, tilt 30 and bearing 30, in
            // CameraPosition's argument order.
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(
                    recordLatList.get(0), 18, 30, 30));//视野变化
            aMap.moveCamera(cameraUpdate);//移动相机
            aMap.addPolyline(polylineOptions);//画轨迹
        }
    }

    /**
     * 执行请求
     * @param tag 请求Tag号
     * @return 真或假
     */
    @Override
    public boolean runTask(int tag) {
        boolean success;
        String requestParam;
        if (tag == 1) {
            requestParam = "sid=" + studentId + "&tid=" + terminalId + "&trid=" + trackId;
            // Only the first page of at most 500 points is requested; no later page is ever asked
            // for.
            requestParam += "&page=1&pagesize=500";
            success = dataHelper.checkSecureMatch("https://203.0.113.10/app_running/api/",
                    "Trsearch", requestParam);
            return success;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.running_trace);
        dataHelper = new ActivityHelper(this);
        mapView = (MapView) findViewById(R.id.running_trace_map);
        // The MapView must receive onCreate with the saved bundle before getMap is called and
        // before the other forwarded lifecycle calls.
        mapView.onCreate(bundle);// 创建地图
        aMap = mapView.getMap();
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);//设置地图类型
        MyLocationStyle myLocationStyle;
        myLocationStyle = new MyLocationStyle();//初始化定位蓝点样式类
        myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE);//设置定位蓝点模式
        myLocationStyle.interval(3000);//设置定位间隔，单位为毫秒。
        aMap.setMyLocationStyle(myLocationStyle);//设置定位蓝点的Style
        // The location style is configured but the layer stays off, so only the track is drawn.
        aMap.setMyLocationEnabled(false);// 不显示定位蓝点
        dataHelper.startTask(this, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
