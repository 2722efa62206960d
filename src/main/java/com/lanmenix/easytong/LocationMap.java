/*
 * Activity for picking a place. onCreate binds the map and lists, records privacy consent and
 * starts a one-shot high-accuracy location. The location callback centers the map, puts the
 * current position first in the nearby list and starts a typed nearby search within 1000 m.
 * Keyword searches go through the same searchPoi path. onPoiSearched tells the two kinds of
 * response apart by comparing with nearbyQuery, and a tap on either list returns that entry
 * through returnPlace. Subclasses can change the layout, title and result through the protected
 * hooks.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.LocationData;

import app.adapter.AddressAdapter;
import app.adapter.MapSearchAdapter;

import java.util.ArrayList;

/**
 * 选择位置：地图定位到当前位置，列出周边地点，可按关键字搜索。
 * 点击地点返回 Longitude、Latitude、name。
 */
public class LocationMap extends BaseActivity implements AMapLocationListener, PoiSearch.OnPoiSearchListener,
        AdapterView.OnItemClickListener, TextView.OnEditorActionListener, View.OnClickListener {

    // 周边搜索的地点类型
    private static final String NEARBY_TYPES = "商务住宅|科教文化服务|生活服务|餐饮服务|购物服务|交通设施服务|地名地址信息";

    private ActivityHelper helper;
    private MapView mapView;
    private AMap aMap;
    private AMapLocationClient locationClient;
    private EditText searchInput;
    private ListView nearbyList;
    private ListView searchList;
    /**
     * Nearby entries. Once located, index 0 is the current position, followed by the results
     * appended from the nearby search.
     */
    private ArrayList<LocationData> nearby;
    /**
     * Keyword results, replaced as a whole on each keyword search.
     */
    private ArrayList<LocationData> results;
    private AddressAdapter nearbyAdapter;
    private MapSearchAdapter searchAdapter;
    /**
     * Kept so onPoiSearched can recognise the nearby response. It is null until the first fix, so
     * every response before then is treated as a keyword result.
     */
    private PoiSearch.Query nearbyQuery;
    /**
     * Latest located point. It stays null until the first fix, and until then keyword queries get
     * no location attached.
     */
    private LatLonPoint current;
    /**
     * Set from each fix and passed to every query.
     */
    private String cityCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        helper = new ActivityHelper(this);
        helper.setTitleText(getTitleName());
        mapView = (MapView) findViewById(R.id.location_map_view);
        // MapView needs its own onCreate with the saved state before its map is used. The
        // lifecycle overrides at the end forward the remaining calls.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        aMap.setMapType(AMap.MAP_TYPE_NORMAL);

        searchInput = (EditText) findViewById(R.id.location_map_search);
        searchInput.setOnEditorActionListener(this);
        findViewById(R.id.location_map_search_btn).setOnClickListener(this);
        nearbyList = (ListView) findViewById(R.id.location_map_nearby);
        searchList = (ListView) findViewById(R.id.location_map_result);
        nearby = new ArrayList<>();
        results = new ArrayList<>();
        nearbyAdapter = new AddressAdapter(this, nearby);
        searchAdapter = new MapSearchAdapter(this, results);
        nearbyList.setAdapter(nearbyAdapter);
        searchList.setAdapter(searchAdapter);
        nearbyList.setOnItemClickListener(this);
        searchList.setOnItemClickListener(this);

        // 隐私合规：先声明已展示并同意，否则定位和搜索都不可用
        AMapLocationClient.updatePrivacyShow(this, true, true);
        AMapLocationClient.updatePrivacyAgree(this, true);
        ServiceSettings.updatePrivacyShow(this, true, true);
        ServiceSettings.updatePrivacyAgree(this, true);
        // The nearby search starts only from onLocationChanged, so both lists stay empty until a
        // fix arrives.
        startLocation();
    }

    /**
     * 单次定位，需要地址信息
     */
    private void startLocation() {
        // Client construction can throw. On failure a toast is shown, and neither location nor the
        // nearby search happens.
        try {
            locationClient = new AMapLocationClient(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            helper.showToast("定位失败");
            return;
        }
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // Requests a single fix. Address data is needed because the first nearby entry uses the
        // address and POI name.
        option.setOnceLocation(true);
        option.setNeedAddress(true);
        locationClient.setLocationOption(option);
        locationClient.setLocationListener(this);
        locationClient.startLocation();
    }

    /**
     * 发起地点搜索，bound 为空时在当前城市内按关键字搜索
     */
    private void searchPoi(PoiSearch.Query query, PoiSearch.SearchBound bound) {
        // Every search asks for page number 0 with a page size of 30, and no other page is ever
        // requested, so each search adds at most 30 entries.
        query.setPageSize(30);
        query.setPageNum(0);
        try {
            PoiSearch search = new PoiSearch(this, query);
            if (bound != null) {
                search.setBound(bound);
            }
            search.setOnPoiSearchListener(this);
            search.searchPOIAsyn();
        } catch (AMapException e) {
            e.printStackTrace();
            // Construction errors here and failed result codes in onPoiSearched are both reported
            // through showMapError.
            helper.showMapError(e.getErrorCode());
        }
    }

    private void doSearch() {
        helper.hideKeyboard(searchInput);
        String keyword = searchInput.getText().toString().trim();
        if (keyword.isEmpty()) {
            // 清空关键字时回到周边列表
            searchList.setVisibility(View.GONE);
            nearbyList.setVisibility(View.VISIBLE);
            return;
        }
        // The keyword is trimmed, so "  library " searches for "library" in cityCode. Once a fix
        // exists, current is attached as the query location.
        PoiSearch.Query query = new PoiSearch.Query(keyword, "", cityCode);
        if (current != null) {
            query.setLocation(current);
        }
        searchPoi(query, null);
    }

    /**
     * 布局、标题、返回结果由 ShareLocation 重写
     */
    protected int getLayoutId() {
        return R.layout.location_map;
    }

    protected String getTitleName() {
        return "选择位置";
    }

    /**
     * 返回选中的地点
     */
    protected void returnPlace(LocationData place) {
        Intent intent = new Intent();
        // Coordinates are sent as strings built with String.valueOf, so the caller must parse them
        // back. name is the entry's name field.
        intent.putExtra("Longitude", String.valueOf(place.location.getLongitude()));
        intent.putExtra("Latitude", String.valueOf(place.location.getLatitude()));
        intent.putExtra("name", place.name);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Any non-zero error code stops here, leaving the lists empty and the map where it was.
        if (location.getErrorCode() != 0) {
            helper.showToast("定位失败：" + location.getErrorInfo());
            return;
        }
        cityCode = location.getCityCode();
        current = new LatLonPoint(location.getLatitude(), location.getLongitude());
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Zoom level 17 centers closely on the fix. Each fix adds one marker.
        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 17));
        aMap.addMarker(new MarkerOptions().position(latLng));
        // 第一条为当前位置
        nearby.clear();
        // The current entry uses the fix's address and POI name and is flagged true, while every
        // search entry is flagged false.
        nearby.add(new LocationData(location.getAddress(), location.getPoiName(), true, current));
        nearbyAdapter.notifyDataSetChanged();
        // The nearby query carries the type list and cityCode and is bounded to a 1000 m radius
        // around current.
        nearbyQuery = new PoiSearch.Query("", NEARBY_TYPES, cityCode);
        searchPoi(nearbyQuery, new PoiSearch.SearchBound(current, 1000));
    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        // A failed code from either kind of search only reports the error; both lists keep their
        // contents.
        if (rCode != AMapException.CODE_AMAP_SUCCESS) {
            helper.showMapError(rCode);
            return;
        }
        // 周边结果追加在当前位置之后，关键字结果替换搜索列表
        if (nearbyQuery != null && nearbyQuery.queryEquals(result.getQuery())) {
            addPois(nearby, result);
            nearbyAdapter.notifyDataSetChanged();
            return;
        }
        // Only keyword responses reach here. The list is cleared first so results from different
        // searches never mix.
        results.clear();
        addPois(results, result);
        searchAdapter.notifyDataSetChanged();
        // After the toast, the empty results list is still shown in place of the nearby list.
        if (results.isEmpty()) {
            helper.showToast(getString(R.string.no_search_data));
        }
        nearbyList.setVisibility(View.GONE);
        searchList.setVisibility(View.VISIBLE);
    }

    private void addPois(ArrayList<LocationData> list, PoiResult result) {
        // Each POI contributes its snippet as the address text, its title as the name, and its
        // point.
        for (PoiItem item : result.getPois()) {
            list.add(new LocationData(item.getSnippet(), item.getTitle(), false, item.getLatLonPoint()));
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem item, int rCode) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped ListView decides which backing list the position indexes into.
        returnPlace(parent == nearbyList ? nearby.get(position) : results.get(position));
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the keyboard's search action triggers a search. Returning true consumes it, while
        // other actions fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            doSearch();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.location_map_search_btn) {
            doSearch();
        }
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
        // locationClient stays null when its construction failed, hence the check.
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }
}
