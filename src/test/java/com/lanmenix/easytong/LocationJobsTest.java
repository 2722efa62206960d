/*
 * Checks the location picker and the location-sharing screen by feeding them a location fix and
 * search answers directly through their listener methods, with no real location client or network
 * involved. The user's own place becomes the first row of the nearby list, and search answers fill
 * that list or a separate results list. Tapping a row finishes the screen and returns the chosen
 * place's extras. These tests do not extend TestState, so they reset its shared state themselves
 * after each test.
 */
package com.lanmenix.easytong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.TestState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** LocationMap and ShareLocation: the user's place, the places around it or found by name, a tap returning one. */
@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    /**
     * The category filter for the nearby search: category names joined by "|", passed as the query
     * type when building the expected query.
     */
    private static final String NEARBY = "商务住宅|科教文化服务|生活服务|餐饮服务|购物服务|交通设施服务|地名地址信息";

    @After
    public void tearDown() throws Exception {
        // Resets shared state explicitly, because this class does not extend TestState.
        TestState.reset();
    }

    /** The user's place, as the location client hands it to its listener. */
    private static void locate(LocationMap map) throws Exception {
        // Builds a GPS fix and passes it to onLocationChanged; its address and POI name are what
        // the first list row shows.
        AMapLocation here = new AMapLocation("gps");
        here.setLatitude(36.0471);
        here.setLongitude(103.8591);
        here.setCityCode("0931");
        here.setAddress("甘肃省兰州市城关区天水南路222号");
        here.setPoiName("示例高校本部");
        map.onLocationChanged(here);
        TestState.settle();
    }

    /** A POI search's answer, as the search client hands it to its listener (it caps pages at 25). */
    private static void found(LocationMap map, PoiSearch.Query query, String... titles) {
        // Page size 25 and page 0 match the count of 25 and page count 1 given to
        // createPagedResult below.
        query.setPageSize(25);
        query.setPageNum(0);
        ArrayList<PoiItem> pois = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Each item gets id "B"+i and a latitude stepped by 0.0022, so item 1 sits at 36.0512
            // + 0.0022 = 36.0534. All items share longitude 103.8605, and their addresses are
            // numbered i+1.
            pois.add(new PoiItem("B" + i, new LatLonPoint(36.0512 + i * 0.0022, 103.8605), titles[i], "天水南路" + (i + 1) + "号"));
        }
        // The 1000 passed here is the result code that onPoiSearched receives.
        map.onPoiSearched(PoiResult.createPagedResult(query, null, null, null, 25, 1, pois), 1000);
    }

    private static String row(ListView list, int position, int id) {
        // Builds the row view straight from the adapter, so this works even for a row that is not
        // on screen.
        View view = list.getAdapter().getView(position, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void mapListsTheUsersPlaceAndPlacesAroundOrFoundAndReturnsTheTappedOne() throws Exception {
        LocationMap map = Robolectric.buildActivity(LocationMap.class).setup().get();
        locate(map);
        found(map, new PoiSearch.Query("", NEARBY, "0931"), "图书馆", "第一食堂");
        ListView nearby = map.findViewById(R.id.location_map_nearby);
        // Three rows: the user's own place first, followed by the two POIs found.
        assertEquals(3, nearby.getAdapter().getCount());
        assertEquals("甘肃省兰州市城关区天水南路222号", row(nearby, 0, R.id.address));
        assertEquals("第一食堂", row(nearby, 2, R.id.des));

        ((EditText) map.findViewById(R.id.location_map_search)).setText("体育馆");
        map.findViewById(R.id.location_map_search_btn).performClick();
        found(map, new PoiSearch.Query("体育馆", "", "0931"), "体育馆", "体育馆东门");
        ListView results = map.findViewById(R.id.location_map_result);
        // A search by name shows the results list and hides the nearby list.
        assertEquals(View.VISIBLE, results.getVisibility());
        assertEquals(View.GONE, nearby.getVisibility());
        // Position 1 is the second result, "体育馆东门".
        results.performItemClick(null, 1, 1);
        assertTrue(map.isFinishing());
        Intent place = shadowOf(map).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        assertEquals("体育馆东门", place.getStringExtra("name"));
        // Latitude is parsed and compared with a tolerance because 36.0512 + 0.0022 is a
        // floating-point sum. Longitude was never computed, so it can be compared as the exact
        // string.
        assertEquals(36.0534, Double.parseDouble(place.getStringExtra("Latitude")), 1e-9);
        assertEquals("103.8605", place.getStringExtra("Longitude"));
    }

    @Test
    public void emptySearchGoesBackToThePlacesAround() throws Exception {
        LocationMap map = Robolectric.buildActivity(LocationMap.class).setup().get();
        locate(map);
        ((EditText) map.findViewById(R.id.location_map_search)).setText("体育馆");
        map.findViewById(R.id.location_map_search_btn).performClick();
        // A search that finds nothing still switches to the results list.
        found(map, new PoiSearch.Query("体育馆", "", "0931"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.location_map_result).getVisibility());
        ((EditText) map.findViewById(R.id.location_map_search)).setText("  ");
        map.findViewById(R.id.location_map_search_btn).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.location_map_result).getVisibility());
        assertEquals(View.VISIBLE, map.findViewById(R.id.location_map_nearby).getVisibility());
    }

    @Test
    public void shareLocationReturnsTheTappedPlacesAddress() throws Exception {
        ShareLocation share = Robolectric.buildActivity(ShareLocation.class).setup().get();
        assertEquals("发送位置", ((TextView) share.findViewById(R.id.title_second_text)).getText().toString());
        // ShareLocation is passed where a LocationMap is expected, so it shares that location
        // handling.
        locate(share);
        ListView nearby = share.findViewById(R.id.location_map_nearby);
        // Row 0 is the user's own place; tapping it returns its address without any search having
        // run.
        nearby.performItemClick(null, 0, 0);
        assertEquals("甘肃省兰州市城关区天水南路222号", shadowOf(share).getResultIntent().getStringExtra("address"));
    }
}
