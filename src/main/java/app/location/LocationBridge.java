/*
 * Exposes location and Wi-Fi queries to JavaScript in a WebView through its @JavascriptInterface
 * methods. The first myLocation call creates an AMap client whose AmapLocationListener writes
 * fixes into info, and later calls restart locating. Because AMap answers through callbacks, each
 * call returns JSON built from what earlier callbacks left in info. When the last callback
 * reported a non-zero error code, the JSON comes from the static GoogleMapInfoLocationModel fields
 * instead. Location and Wi-Fi methods use the context passed to the constructor, which the
 * no-argument constructor leaves null.
 */
package app.location;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.meltatec.CPC.model.GoogleMapInfoLocationModel;

import app.bootstrap.AppContextHelper;
import app.bootstrap.AppStarter;

import org.json.JSONObject;

public class LocationBridge {
	public Context context;
	public WifiManager wifiManager;
	public WifiInfo wifiInfo;
	/**
	 * Static and written by every AmapLocationListener; it starts at 0, so before any callback the
	 * AMap JSON is returned, e.g. {"success":false}.
	 */
	public static int errorCode;
	public LocationInfo info = new LocationInfo();
	public AMapLocationClient locationClient = null;
	public AmapLocationListener locationListener = null ;
	public AMapLocationClientOption locationOption = null;
	public AppContextHelper helper = new AppContextHelper();

	public LocationBridge() {
	}

	public LocationBridge(Context context) {
		this.context = context;
	}

	/**
	 * An inner class, so each instance needs an enclosing LocationBridge; the boxed coordinates
	 * stay null until a fix arrives.
	 */
	public class LocationInfo {
		public boolean success = false;
		public Double longitude;
		public Double latitude;
		public String country;
		public String address;
		public String message;
		@Override
		public String toString() {
			return "Info{" +
				"success=" + success +
				", longitude=" + longitude +
				", latitude=" + latitude +
				", country='" + country + '\'' +
				", address='" + address + '\'' +
				", message='" + message + '\'' +
				'}';
		}
	}

	public static boolean isNotBlank(String cs) {
		return !isBlank(cs);
	}
	/**
	 * Null, empty or whitespace-only counts as blank: " \t" gives true, " a" gives false.
	 */
	public static boolean isBlank(String cs) {
		int strLen;
		if (cs == null || (strLen = cs.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if (!Character.isWhitespace(cs.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@JavascriptInterface
	public String myLocation() {
		StringBuffer json = new StringBuffer();
		return buildLocationJson(json);
	}
	public final String buildGoogleJson(StringBuffer json) {
		json.append("{");
		// success
		json.append("\"success\":" + GoogleMapInfoLocationModel.success);

		// longitude & latitude
		if (!GoogleMapInfoLocationModel.longitude.equals("")) {
			json.append(",\"longitude\":" + GoogleMapInfoLocationModel.longitude);
			json.append(",\"latitude\":" + GoogleMapInfoLocationModel.latitude);
		}
		// country, address or message
		if (isNotBlank(GoogleMapInfoLocationModel.country) && isNotBlank(GoogleMapInfoLocationModel.address)) {
			json.append(",\"country\":" + JSONObject.quote(GoogleMapInfoLocationModel.country));
			json.append(",\"address\":" + JSONObject.quote(GoogleMapInfoLocationModel.address));
		} else if (isNotBlank(GoogleMapInfoLocationModel.address)) {
			json.append(",\"address\":" + JSONObject.quote(GoogleMapInfoLocationModel.address));
		}
		json.append("}");

		// With an empty address neither address branch ran, so the "}" replaced is the final one,
		// unless the raw coordinates contain one. A fallback address holding the coordinates is
		// inserted before it.
		if (GoogleMapInfoLocationModel.address.equals("") && GoogleMapInfoLocationModel.success) {
			return json.toString().replace("}", ",\"address\":\"解析地址失败，经度:" + GoogleMapInfoLocationModel.longitude
				+ "纬度:" + GoogleMapInfoLocationModel.latitude + "\"}");
		}

		if ( ! GoogleMapInfoLocationModel.longitude.equals("")) {
			helper.refresh();
		}

		return json.toString();
	}

	public final String buildLocationJson(StringBuffer json) {
		// The first call creates and starts the client, and later calls stop and restart it.
		// Either way the fix arrives later through the listener, so the JSON below reflects
		// earlier callbacks.
		if (locationClient == null) {
			initLocation();
		} else {
			locationClient.stopLocation();
			locationClient.startLocation();
		}
		if (info == null) {
			return "";
		}
		json.append("{");
		// success
		json.append("\"success\":" + info.success);

		// longitude & latitude
		if (info.longitude != null) {
			json.append(",\"longitude\":" + info.longitude);
			json.append(",\"latitude\":" + info.latitude);
		}
		// country and address
		if (isNotBlank(info.country) && isNotBlank(info.address)) {
			json.append(",\"country\":" + JSONObject.quote(info.country));
			json.append(",\"address\":" + JSONObject.quote(info.address));
		} else if (isNotBlank(info.address)) {
			json.append(",\"address\":" + JSONObject.quote(info.address));
		} else if (isNotBlank(info.country)) {
			json.append(",\"address\":" + JSONObject.quote(info.country));
		}
		json.append("}");

		// fall back to the Google location when AMap reported an error
		if (errorCode == 0) {
			return json.toString();
		}
		return buildGoogleJson(new StringBuffer());
	}


	@JavascriptInterface
	public String androidGetConnectedWifi() {
		initWifi();
		wifiInfo = wifiManager.getConnectionInfo();
		if (wifiInfo == null) {
			return null;
		}
		// Null is also returned when Wi-Fi is not enabled, even though connection info was read.
		if (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			return null;
		}
		try {
			JSONObject json = new JSONObject();
			// Android reports SSIDs wrapped in double quotes; these are removed, so "\"Home\""
			// becomes Home.
			json.put("SSID", wifiInfo.getSSID().replace("\"", ""));
			json.put("BSSID", wifiInfo.getBSSID());
			return json.toString();
		} catch (Exception except) {
			except.printStackTrace();
		}
		return null;
	}

	@JavascriptInterface
	public void androidGotoSetting(){
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		context.startActivity(intent);
	}

	@JavascriptInterface
	public int androidNetworkStatus() {
		initWifi();
		// Returns one of the WifiManager.WIFI_STATE_* constants, e.g. WIFI_STATE_ENABLED.
		return wifiManager.getWifiState();
	}

	@JavascriptInterface
	public String myAndroid() {
		return Boolean.TRUE.toString();
	}

	public final void initLocation(){
		// AMap is set up through AppStarter before the client is created.
		new AppStarter().initAMap(context);
		//初始化client
		try {
			// If construction throws, locationClient stays null and nothing starts, so the next
			// buildLocationJson call runs initLocation again.
			locationClient = new AMapLocationClient(context);
		}
		catch (Exception e){
			e.printStackTrace();
		}
		// The listener gets this bridge's own info, which buildLocationJson reads.
		locationListener = new AmapLocationListener(info);
		//设置定位回调监听
		if (locationClient != null) {
			locationClient.setLocationListener(locationListener);
		}
		//初始化AMapLocationClientOption对象
		locationOption = new AMapLocationClientOption();
		//设置定位模式为AMapLocationMode.Hight_Accuracy，高精度模式。
		AMapLocationClientOption.AMapLocationMode mode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
		AMapLocationClientOption.AMapLocationPurpose purpose = AMapLocationClientOption.AMapLocationPurpose.SignIn;

		locationOption.setLocationPurpose(purpose);

		locationOption.setLocationMode(mode);
		locationOption.setOnceLocationLatest(true);
		//设置定位间隔,单位毫秒
		locationOption.setInterval(3000);
		//设置返回地址信息
		locationOption.setNeedAddress(true);

		locationOption.setMockEnable(false);
		//给定位客户端对象设置定位参数
		if (null != locationClient) {
			locationClient.setLocationOption(locationOption);
			// Stopping first means the client starts fresh with the options just set.
			locationClient.stopLocation();
			//启动定位
			locationClient.startLocation();
		}
	}

	public void initWifi() {
		if (wifiManager == null) {
			// Created once from the application context and reused by later calls;
			// androidGetConnectedWifi reads the connection info again anyway.
			wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			wifiInfo = wifiManager.getConnectionInfo();
		}
	}

}
