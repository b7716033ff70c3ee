/*
 * Exercises MapViewActivity, MapGoogleActivity and LocationBridge by calling their SDK callbacks
 * directly with result objects built in the test. Before each test the stores are cleared and AMap
 * privacy consent is withdrawn for both the service and the location SDKs, so no test inherits
 * consent. The AMap picker test starts from a WebViewActivity: a bridge message asks for the map,
 * and the intent it starts for a result is fed to a new MapViewActivity, whose result intent
 * carries the JS callback. The LocationBridge test steps through an AMap fix, a null answer, a
 * failed answer that falls back to a simulated system fix, and a geocoded address set on
 * GoogleMapInfoLocationModel's static fields, then resets those statics.
 */
package com.meltatec.CPC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.bootstrap.SpStore;
import app.home.SearchFragment;
import app.location.LocationBridge;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.google.android.gms.maps.model.LatLng;
import com.meltatec.CPC.activity.MapGoogleActivity;
import com.meltatec.CPC.activity.MapViewActivity;
import com.meltatec.CPC.activity.WebViewActivity;
import com.meltatec.CPC.model.GoogleMapInfoLocationModel;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The location pickers and the "app" JS bridge. The map SDKs draw and locate only on a device (AMap's tiles, POI and
 * geocoding servers, Google Play services), so their answers are handed to the app's own callbacks here.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    @Before
    public void freshInstall() {
        SpStore.instances.clear();
        withdrawAMapConsent();
    }

    /** The AMap SDKs keep their privacy consent process-wide: each part of the app must give it before its first AMap use. */
    static void withdrawAMapConsent() {
        // ServiceSettings covers the search and geocoding services and AMapLocationClient covers
        // locating, so both switches are set back to false.
        ServiceSettings.updatePrivacyAgree(RuntimeEnvironment.getApplication(), false);
        AMapLocationClient.updatePrivacyAgree(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void amapPickerSearchesAPlaceAndReturnsTheJsCallback() throws Exception {
        WebViewActivity page = BrowserTest.open();
        // The message names the bridge function, the JS callback to answer ("onMap") and empty
        // params.
        BridgeTest.bridge(BrowserTest.web(page)).postMessage("{\"func\":\"openSystemMap\",\"callback\":\"onMap\",\"params\":{}}");
        // The picker is started for a result and may arrive after a looper pass, so peek polls for
        // it without removing it before it is taken.
        LoginTest.waitFor(() -> shadowOf(page).peekNextStartedActivityForResult() != null);
        Intent intent = shadowOf(page).getNextStartedActivityForResult().intent;
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class, intent).setup().get();

        // Submitting before any place is chosen only toasts and leaves the picker open.
        map.findViewById(R.id.tv_submit).performClick();
        assertEquals(map.getString(R.string.address_is_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(map.isFinishing());

        map.findViewById(R.id.tv_search).performClick();
        // The idle lets the fragment transaction that fills fl_seach run.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, map.findViewById(R.id.fl_seach).getVisibility());
        SearchFragment search = (SearchFragment) map.getSupportFragmentManager().findFragmentById(R.id.fl_seach);
        PoiItem square = new PoiItem("B001", new LatLonPoint(31.2304, 121.4737), "人民广场", "黄浦区");
        // One page holding one item is handed to the fragment's callback with 1000, the AMap
        // success code.
        search.onPoiSearched(PoiResult.createPagedResult(search.query, null, null, null, 1, 1,
                new ArrayList<>(Collections.singletonList(square))), 1000);
        RecyclerView list = search.recyclerView;
        // Robolectric does not lay out views by itself, so the list is measured and laid out at
        // 1080x1920 before row 0 has a view holder to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, map.findViewById(R.id.fl_seach).getVisibility());

        RegeocodeAddress address = new RegeocodeAddress();
        // The apostrophe is there to test escaping: in the single-quoted callback object it comes
        // out as \'.
        address.setFormatAddress("上海市黄浦区人民大道'1号");
        address.setProvince("上海市");
        // With an empty city, tv_adname shows province + district: 上海市 + 黄浦区 = 上海市黄浦区.
        address.setCity("");
        address.setDistrict("黄浦区");
        address.setPois(new ArrayList<>());
        map.onRegeocodeSearched(new RegeocodeResult(
                new RegeocodeQuery(square.getLatLonPoint(), 500f, "autonavi"), address), 1000);
        assertEquals("上海市黄浦区", ((TextView) map.findViewById(R.id.tv_adname)).getText().toString());

        map.findViewById(R.id.tv_submit).performClick();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // latitude and longitude are the chosen PoiItem's point as strings, 31.2304 and 121.4737,
        // next to the escaped address.
        assertEquals("onMap({'locationName':'上海市黄浦区人民大道\\'1号','latitude':'31.2304','longitude':'121.4737'})",
                shadowOf(map).getResultIntent().getStringExtra("callback"));
    }

    /** Before any fix: the locate button waits for one and a pan or zoom finds no marker to move. */
    @Test
    public void amapPickerBeforeTheFirstFix() {
        MapViewActivity map = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        // The test passes if neither the locate click nor the marker update throws and the picker
        // stays open.
        map.findViewById(R.id.fl_location).performClick();
        map.updateMarkerPosition();  // what a pan or zoom calls
        assertFalse(map.isFinishing());
    }

    @Test
    public void amapPickerSearchSurvivesTheActivityBeingRecreated() {
        // Only the callback extra is given, so the picker is built without a web page behind it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapViewActivity.class).putExtra("callback", "onMap");
        ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class, intent).setup();
        controller.get().findViewById(R.id.tv_search).performClick();
        ShadowLooper.idleMainLooper();
        controller.recreate();  // e.g. a rotation: the system brings the search back without SearchFragment.newInstance
        SearchFragment search = (SearchFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fl_seach);
        // After recreation the fragment's mapActivity must be the new activity, not the destroyed
        // one.
        assertSame(controller.get(), search.mapActivity);
    }

    @Test
    public void googlePickerReturnsItsEscapedAddressAndBackCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapGoogleActivity.class).putExtra("callback", "onMap");
        MapGoogleActivity map = Robolectric.buildActivity(MapGoogleActivity.class, intent).setup().get();
        // No geocoder answer: the initial text (with its newline) stands as the name.
        assertEquals("获取不到地址 \n", map.reverseGeocode(new LatLng(22.54, 114.05)));
        map.findViewById(R.id.tv_submit).performClick();
        // The newline in the name is escaped as \n, and with no position chosen latitude and
        // longitude are empty strings.
        assertEquals("onMap({'locationName':'获取不到地址 \\n','latitude':'','longitude':''})",
                shadowOf(map).getResultIntent().getStringExtra("callback"));

        MapGoogleActivity other = Robolectric.buildActivity(MapGoogleActivity.class, intent).setup().get();
        // Back closes the picker with RESULT_CANCELED and no callback.
        other.findViewById(R.id.iv_back).performClick();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }

    @Test
    public void locationBridgeAnswersFixesFallsBackToTheSystemFixAndOpensWifiSettings() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain Activity is enough to host the bridge, and it records the settings intent.
        LocationBridge bridge = new LocationBridge(page);
        assertEquals("true", bridge.myAndroid());
        // 3 is what the bridge reports for Robolectric's default network state.
        assertEquals(3, bridge.androidNetworkStatus());
        bridge.androidGotoSetting();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());

        // The first call starts AMap and answers with what it has so far.
        assertEquals("{\"success\":false}", bridge.myLocation());
        // locationClient and locationListener are reachable from the test, so fixes can be handed
        // straight to the listener.
        assertNotNull(bridge.locationClient);
        AMapLocation fix = new AMapLocation("gps");
        // Error code 0 marks the fix as successful.
        fix.setErrorCode(0);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        fix.setProvince("上海市");
        fix.setCity("上海市");
        fix.setDistrict("黄浦区");
        fix.setStreet("人民大道");
        fix.setNumber("200号");
        fix.setAoiName("人民广场");
        fix.setAddress("上海市黄浦区人民大道200号");
        fix.setCountry("中国");
        bridge.locationListener.onLocationChanged(fix);
        JSONObject json = new JSONObject(bridge.myLocation());
        assertTrue(json.getBoolean("success"));
        assertEquals(121.4737, json.getDouble("longitude"), 1e-9);
        // The address is built from province + city + district + street + number + AOI name: 上海市 +
        // 上海市 + 黄浦区 + 人民大道 + 200号 + 人民广场. The setAddress value is not used.
        assertEquals("上海市上海市黄浦区人民大道200号人民广场", json.getString("address"));
        assertEquals("中国", json.getString("country"));
        // AMap answers once with no result: the next fix is still written and answered.
        bridge.locationListener.onLocationChanged(null);
        fix.setLatitude(31.2305);
        bridge.locationListener.onLocationChanged(fix);
        assertEquals(31.2305, new JSONObject(bridge.myLocation()).getDouble("latitude"), 1e-9);

        // AMap fails: the device's own last fix is reported instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        Location system = new Location(LocationManager.GPS_PROVIDER);
        system.setLatitude(22.54);
        system.setLongitude(114.05);
        system.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) page.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(system);
        AMapLocation failed = new AMapLocation("lbs");
        failed.setErrorCode(12);
        // A failed answer with a nonzero error code makes the bridge use the device fix simulated
        // above, which is why the permissions were granted first.
        bridge.locationListener.onLocationChanged(failed);
        json = new JSONObject(bridge.myLocation());
        assertTrue(json.getBoolean("success"));
        assertEquals(22.54, json.getDouble("latitude"), 1e-9);
        // With no geocoded address the text is built from the coordinates, longitude first:
        // 114.05, then 22.54.
        assertEquals("解析地址失败，经度:114.05纬度:22.54", json.getString("address"));
        // A system fix whose geocoded address has no country (Robolectric's Geocoder gives none, so it is set here).
        GoogleMapInfoLocationModel.address = "深圳市福田区福华路";
        GoogleMapInfoLocationModel.country = "";
        // When the country is empty, the address is the geocoded address alone.
        assertEquals("深圳市福田区福华路", new JSONObject(bridge.myLocation()).getString("address"));
        GoogleMapInfoLocationModel.address = "";

        // MainActivity's listener has no bridge behind it: a fix must not break it.
        new app.location.AmapLocationListener().onLocationChanged(fix);
        // These static fields and LocationBridge.errorCode outlive the test, so they are put back
        // for the tests that follow.
        GoogleMapInfoLocationModel.success = false;
        GoogleMapInfoLocationModel.longitude = "";
        GoogleMapInfoLocationModel.latitude = "";
        LocationBridge.errorCode = 0;
    }
}
