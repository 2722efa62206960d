/*
 * Reuses LocationMap's map and nearby-place list under its own layout and title; when returnPlace
 * gets the chosen place, it finishes with RESULT_OK and only that place's address in the "address"
 * extra.
 */
package com.lanmenix.easytong;

import android.content.Intent;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.LocationData;

/**
 * 发送位置：与 LocationMap 相同的地图和周边地点，点击地点返回其地址 "address"。
 */
public class ShareLocation extends LocationMap {

    @Override
    protected int getLayoutId() {
        return R.layout.share_location;
    }

    @Override
    protected String getTitleName() {
        return "发送位置";
    }

    @Override
    protected void returnPlace(LocationData place) {
        Intent intent = new Intent();
        intent.putExtra("address", place.address);
        setResult(RESULT_OK, intent);
        finish();
    }
}
