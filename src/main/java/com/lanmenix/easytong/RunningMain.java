/*
 * Entry screen for running. It shows a map centred on the user's location, refreshed every 3000 ms
 * with the marker rotating to the heading. Two buttons open the live run screen or the saved
 * traces. The map view's lifecycle is driven entirely from this activity's callbacks.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.MyLocationStyle;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

public class RunningMain extends BaseActivity implements View.OnClickListener {

    private MapView mapView;
	private ActivityHelper helper;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
		case R.id.main_running_start:
			startActivity(new Intent(this, RunningCalculate.class));
			break;
		case R.id.main_running_my_trace:
			startActivity(new Intent(this, RunningTrace.class));
			break;
		default:
			break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_running);
		helper = new ActivityHelper(this);
		helper.setTitleText("跑步");
        // 定位蓝点由地图内的定位 SDK 提供，须先告知其隐私政策已展示并同意
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        mapView = (MapView) findViewById(R.id.map);
        // The map view needs the saved state here and each later lifecycle call forwarded, or it
        // will not render and release correctly.
        mapView.onCreate(savedInstanceState);
        AMap aMap = mapView.getMap();
		aMap.setMapType(AMap.MAP_TYPE_NORMAL);
        MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationType(MyLocationStyle.LOCATION_TYPE_LOCATION_ROTATE);
		myLocationStyle.interval(3000);
        aMap.setMyLocationStyle(myLocationStyle);
        // Enables the location marker using the style set just above, so the style must be applied
        // first.
        aMap.setMyLocationEnabled(true);
		findViewById(R.id.main_running_start).setOnClickListener(this);
		findViewById(R.id.main_running_my_trace).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
