/*
 * Receives AMap location callbacks and writes each one into a shared LocationInfo that
 * LocationBridge turns into JSON. Every non-null result stores its error code in the static
 * LocationBridge.errorCode. Code 0 fills the coordinates, a joined address and possibly the
 * country. Any other code refreshes AppContextHelper, logs the error and stores a message.
 */
package app.location;

import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.meltatec.CPC.MyApplication;

import app.bootstrap.AppContextHelper;

import java.util.Objects;

public class AmapLocationListener implements AMapLocationListener {
	public AppContextHelper helper = new AppContextHelper();
	public LocationBridge.LocationInfo info;

	public AmapLocationListener() {
		// Targets the info of a newly made LocationBridge, whereas LocationBridge.initLocation
		// passes its own info.
		this(new LocationBridge().info);
	}

	public AmapLocationListener(LocationBridge.LocationInfo info) {
		this.info = info;
	}
	@Override
	public void onLocationChanged(AMapLocation aMapLocation) {
		if (aMapLocation != null) {
			LocationBridge.errorCode = aMapLocation.getErrorCode();
			if (aMapLocation.getErrorCode() == 0) {
				//可在其中解析amapLocation获取相应内容。
				aMapLocation.getLocationType();//获取当前定位结果来源
				aMapLocation.getLatitude();//获取纬度
				aMapLocation.getLongitude();//获取经度
				info.success = true;
				info.latitude = aMapLocation.getLatitude();
				info.longitude = aMapLocation.getLongitude();
				info.address = aMapLocation.getProvince() +
					aMapLocation.getCity() +
					aMapLocation.getDistrict() +
					aMapLocation.getStreet() +
					aMapLocation.getStreetNum() +
					aMapLocation.getAoiName();
				// The country is only overwritten when both address and country are non-blank;
				// otherwise the earlier value stays.
				if (LocationBridge.isNotBlank(aMapLocation.getAddress()) && LocationBridge.isNotBlank(aMapLocation.getCountry())) {
					info.country = aMapLocation.getCountry();
				}
			} else {
				helper.setContext(Objects.requireNonNull(MyApplication.Companion.getAppContext()));
				helper.refresh();
				//定位失败时，记录错误码（ErrCode）和错误信息（errInfo）
				Log.e("AmapError","location Error, ErrCode:"
					+ aMapLocation.getErrorCode() + ", errInfo:"
					+ aMapLocation.getErrorInfo());
				// Only message changes here, so success and coordinates from an earlier fix
				// remain: success stays true after a later error.
				info.message = aMapLocation.getErrorCode() + "," + aMapLocation.getErrorInfo() + "," + aMapLocation.getLocationDetail();
			}
		} else {
			// A null result leaves info as it is: it is the object LocationBridge reads, and later
			// results are written into it.
		}
	}
}
