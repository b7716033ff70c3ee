/*
 * Lets the user pick a place on an AMap 2D map and hands it back to the caller as a script call
 * string. A one-shot device fix centres the camera, a marker is pinned to the screen centre while
 * the map moves, and each time the camera stops its centre is reverse-geocoded into the address
 * fields. The address, latitude and longitude set by the geocode result are what the submit button
 * sends back in the result intent. A search overlay in the fl_seach container hosts a
 * SearchFragment, and setPoiItem followed by showPoiLocation jumps the map to a chosen point of
 * interest. The map only calls activate, which starts the location client, once initMapSettings
 * has registered this class as the location source.
 */
package com.meltatec.CPC.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Point
import android.location.Location
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentTransaction
import app.bootstrap.AppStarter
import app.bootstrap.ToastUtils
import app.home.SearchFragment
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.maps2d.UiSettings
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.CameraPosition
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.amap.api.maps2d.model.MyLocationStyle
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.meltatec.CPC.R
import com.meltatec.CPC.utlis.KeyboardUtils
import java.util.HashMap

@SuppressLint("Registered")
class MapViewActivity : AppCompatActivity(), LocationSource, AMapLocationListener, View.OnClickListener, GeocodeSearch.OnGeocodeSearchListener {
    /**
     * Stays null until initMap takes it from the MapView; every later non-null assertion relies on
     * initMap having run first.
     */
    var aMap: AMap? = null
    private var uiSettings: UiSettings? = null
    private var myLocationStyle: MyLocationStyle? = null
    private var locationChangedListener: LocationSource.OnLocationChangedListener? = null
    private var locationClient: AMapLocationClient? = null
    private var locationOption: AMapLocationClientOption? = null
    /**
     * Set only by the my-location-change listener, so onClick must check isInitialized before
     * using it.
     */
    lateinit var latLng: LatLng
    private var searchFragment: SearchFragment? = null
    private var geocodeSearch: GeocodeSearch? = null
    private lateinit var fragmentTransaction: FragmentTransaction
    private var poiItem: PoiItem? = null
    private var marker: Marker? = null
    private var markerOptions: MarkerOptions? = null
    /**
     * Filled from a successful fix in onLocationChanged and left empty otherwise.
     */
    var cityCode: String = ""
    /**
     * Together with latitude and longitude, this is written only by onRegeocodeSearched; submit
     * refuses to finish with a result while it is empty.
     */
    private var address: String = ""
    private var latitude: String = ""
    private var longitude: String = ""

    /**
     * Built lazily by findView, which stores each view by its id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun setPoiItem(poiItem: PoiItem?) {
        this.poiItem = poiItem
    }

    /**
     * The map calls this when the location layer is enabled. The client is built only when none
     * exists, so repeat calls just swap the listener. Once-location with latest-fix mode means
     * each start yields a single callback to onLocationChanged.
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener?) {
        locationChangedListener = listener
        if (locationClient == null) {
            locationClient = AMapLocationClient(this)
            locationOption = AMapLocationClientOption()
            locationOption!!.isOnceLocation = true
            locationOption!!.isOnceLocationLatest = true
            locationClient!!.setLocationListener(this)
            locationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            locationClient!!.setLocationOption(locationOption)
            locationClient!!.startLocation()
        }

    }

    /**
     * Asks for addresses within 500 metres of the point, in the "autonavi" coordinate type. The
     * answer arrives asynchronously in onRegeocodeSearched, and geocodeSearch must already exist
     * from initMapSettings.
     */
    fun reverseGeocode(latLng: LatLng) {
        val query = RegeocodeQuery(LatLonPoint(latLng.latitude, latLng.longitude), 500f, "autonavi")
        geocodeSearch!!.getFromLocationAsyn(query)
    }

    /**
     * Stops and destroys the client, then clears the field so the next activate builds a fresh
     * one; a client must exist when this is called.
     */
    override fun deactivate() {
        locationChangedListener = null
        locationClient!!.stopLocation()
        locationClient!!.onDestroy()
        locationClient = null
    }

    /**
     * Shared by the back key and iv_back. If the search overlay is showing, the keyboard and
     * overlay are hidden and the activity stays open; otherwise the activity finishes. When the
     * overlay is visible but no fragment was ever created, nothing is hidden.
     */
    fun closeSearch() {
        if (findView<FrameLayout>(R.id.fl_seach).isShown) {
            KeyboardUtils.hideKeyboard(this)
            searchFragment?.let {
                findView<FrameLayout>(R.id.fl_seach).visibility = View.GONE
                supportFragmentManager.beginTransaction().hide(it).commit()
            }
        } else {
            finish()
        }
    }

    /**
     * The map and its settings are set up once, but the listeners below are registered again on
     * every call.
     */
    fun initMap() {
        if (aMap == null) {
            aMap = findView<MapView>(R.id.mapView).map;
            initMapSettings()
        }
        // Each my-location update stores the new point and moves the marker to it.
        aMap!!.setOnMyLocationChangeListener { location: Location ->
            latLng = LatLng(location!!.latitude, location!!.longitude)
            showMarker(latLng)
        }
        aMap!!.setOnMapLoadedListener(MapLoadedListener)
        // While the camera moves, the marker is kept at the screen centre; when it stops, the
        // centre is reverse-geocoded so the address follows whatever sits under the marker.
        aMap!!.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            override fun onCameraChange(cameraPosition: CameraPosition) {
                updateMarkerPosition()
            }

            override fun onCameraChangeFinish(cameraPosition: CameraPosition) {
                val target: LatLng = aMap!!.cameraPosition.target
                reverseGeocode(target)
            }
        })

        // activate (called when the location layer is enabled) has created and started the client already
        if (locationClient == null) locationClient = AMapLocationClient(this)

        // All of these clicks go to onClick, which branches on the view id.
        findView<FrameLayout>(R.id.fl_location).setOnClickListener(this)
        findView<ImageView>(R.id.iv_zoom_in).setOnClickListener(this)
        findView<ImageView>(R.id.iv_zoom_out).setOnClickListener(this)
        findView<TextView>(R.id.tv_submit).setOnClickListener(this)
        findView<ImageView>(R.id.iv_back).setOnClickListener(this)
        findView<TextView>(R.id.tv_search).setOnClickListener(this)
        findView<View>(R.id.view4).setOnClickListener(this)

    }

    /**
     * Converts the camera target to screen pixels and pins the marker there, so it stays visually
     * centred while the map pans.
     */
    fun updateMarkerPosition() {

        val latLng: LatLng = aMap!!.cameraPosition.target
        val screenPosition: Point = aMap!!.projection.toScreenLocation(latLng)
        // no marker until the first fix or tap has placed one
        marker?.setPositionByPixels(screenPosition.x, screenPosition.y)
    }

    /**
     * Requires setPoiItem to have been called first. The camera goes to the POI at zoom 18 with no
     * tilt or bearing, and when that movement finishes the camera listener reverse-geocodes the
     * new centre.
     */
    fun showPoiLocation() {
        findView<FrameLayout>(R.id.fl_seach).visibility = View.GONE
        val target = LatLng(poiItem!!.latLonPoint.latitude, poiItem!!.latLonPoint.longitude)
        val update = CameraUpdateFactory.newCameraPosition(CameraPosition(target, 18f, 0f, 0f))
        showMarker(target)
        aMap!!.animateCamera(update)
    }

    /**
     * Empty listener shared by every instance.
     */
    object MapLoadedListener : AMap.OnMapLoadedListener {
        override fun onMapLoaded() {
        }
    }


    /**
     * Hides the built-in zoom and my-location buttons, because the layout provides its own, and
     * keeps the compass and scale bar.
     */
    fun initMapSettings() {
        uiSettings = aMap!!.uiSettings
        uiSettings!!.isZoomControlsEnabled = false
        uiSettings!!.zoomPosition = 0
        uiSettings!!.isCompassEnabled = true
        uiSettings!!.isMyLocationButtonEnabled = false
        uiSettings!!.isScaleControlsEnabled = true
        aMap!!.isMyLocationEnabled = true
        // The layer is enabled again after the source is set, so the map calls activate on this
        // activity.
        aMap!!.setLocationSource(this) // 设置定位监听
        aMap!!.isMyLocationEnabled = true // 显示定位层并可触发定位
        //init 逆地址编码
        geocodeSearch = GeocodeSearch(this)
        geocodeSearch!!.setOnGeocodeSearchListener(this)
        initLocationStyle()
    }

    /**
     * Builds the location marker style, with a coloured accuracy circle drawn with a 2px stroke
     * and a custom icon, and applies it to the map.
     */
    fun initLocationStyle() {
        myLocationStyle = MyLocationStyle()
        myLocationStyle!!.showMyLocation(true)
        myLocationStyle!!.myLocationType(6)
        myLocationStyle!!.strokeColor(resources.getColor(R.color.zfad35c)) // 设置圆形的边框颜色
        myLocationStyle!!.radiusFillColor(resources.getColor(R.color.z33ffc617)) // 设置圆形的填充颜色
        myLocationStyle!!.strokeWidth(2f)
        myLocationStyle!!.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_location))
        aMap!!.setMyLocationStyle(myLocationStyle)
    }

    override fun onBackPressed() {
        closeSearch()
    }

    override fun onClick(v: View) {
        when (v.id) {
            // the button does nothing until a fix has arrived
            R.id.fl_location -> if (this::latLng.isInitialized) {
                showMarker(latLng)
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18f))
            }
            R.id.iv_back -> {
                closeSearch()
            }
            // Zooms one level in or out around the current centre; when the animation ends, the
            // centre is geocoded again.
            R.id.iv_zoom_in -> {
                val cameraPosition = aMap!!.cameraPosition
                val level = cameraPosition.zoom
                val target = cameraPosition.target
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(target, level + 1))
            }
            R.id.iv_zoom_out -> {
                val cameraPosition = aMap!!.cameraPosition
                val level = cameraPosition.zoom
                val target = cameraPosition.target
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(target, level - 1))
            }
            // The first tap creates the fragment and adds it to fl_seach, and later taps only show
            // it. A new transaction is begun each time because a committed one cannot be reused.
            R.id.tv_search, R.id.view4 -> {
                findView<FrameLayout>(R.id.fl_seach).visibility = View.VISIBLE
                fragmentTransaction = supportFragmentManager.beginTransaction()
                searchFragment?.let {
                    fragmentTransaction.show(it)
                    fragmentTransaction.commit()
                } ?: run {
                    searchFragment = SearchFragment.newInstance(this);
                    fragmentTransaction.add(R.id.fl_seach, searchFragment!!)
                    fragmentTransaction.commit()
                }
            }
            // An empty address shows a toast and leaves the activity open. A result is set only
            // when the starting intent carried a "callback" extra, but the activity finishes
            // either way.
            R.id.tv_submit -> {
                if(TextUtils.isEmpty(address)) {
                    ToastUtils.show(R.string.address_is_empty)
                    return
                }
                val callback = intent.getStringExtra("callback")
                callback?.let {
                    // 转义后放入 JS 字符串字面量
                    val locationName = address.replace("\\", "\\\\").replace("'", "\\'")
                    // For example, callback "onPick", address It's, latitude 30.5 and longitude
                    // 114.3 give
                    // onPick({'locationName':'It\'s','latitude':'30.5','longitude':'114.3'}).
                    val js = it + "({'locationName':'$locationName',"+"'latitude':'$latitude',"+"'longitude':'$longitude'})"
                    val intent = Intent()
                    intent.putExtra("callback", js)
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }
            else -> {

            }
        }
    }

    /**
     * The MapView must get onCreate with the saved state before initMap reads its map.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppStarter().initAMap(this)
        setContentView(R.layout.activity_map_view)
        val mapView = findView<MapView>(R.id.mapView)
        mapView.onCreate(savedInstanceState)
        initMap()
        MapsInitializer.loadWorldGridMap(true)
    }

    /**
     * The location client is destroyed only if it is still present, since deactivate may already
     * have cleared it.
     */
    override fun onDestroy() {
        super.onDestroy()
        findView<MapView>(R.id.mapView).onDestroy()
        locationClient?.onDestroy()
    }

    /**
     * Acts only while activated, when the listener is set. Error code 0 means success: the fix
     * goes to the map's location layer, the camera zooms to 18 on it and the city code is stored.
     * Any other code is only logged.
     */
    override fun onLocationChanged(location: AMapLocation?) {
        if (locationChangedListener != null && location != null) {
            if (location.errorCode == 0) {
                locationChangedListener?.onLocationChanged(location) // 显示系统小蓝点
                aMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location!!.latitude, location!!.longitude), 18f))
                cityCode = location.cityCode
            } else {
                val errText = "定位失败," + location.errorCode + ": " + location.errorInfo
                Log.e("AmapErr", errText)
            }
        }
    }

    /**
     * These lifecycle callbacks pass each state change to the MapView, as the map view requires.
     */
    override fun onPause() {
        super.onPause()
        findView<MapView>(R.id.mapView).onPause()
    }

    override fun onResume() {
        super.onResume()
        findView<MapView>(R.id.mapView).onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        findView<MapView>(R.id.mapView).onSaveInstanceState(outState)
    }

    /**
     * A non-null markerOptions means the marker already exists, so later calls only move it; the
     * first call creates it.
     */
    fun showMarker(latLng: LatLng) {
        markerOptions?.let {
            marker!!.position = latLng
        } ?: run {
            markerOptions = MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_positioning)).position(latLng)
            marker = aMap!!.addMarker(markerOptions)
        }
    }

    /**
     * Result code 1000 means success, and nothing changes unless a formatted address came back.
     * The title shows the first POI's string form, or province, city and district joined together
     * when there are no POIs. The stored coordinates come from the query point, which is the
     * camera centre sent by reverseGeocode.
     */
    override fun onRegeocodeSearched(regeocodeResult: RegeocodeResult?, rCode: Int) {
        if (1000 == rCode) {
            regeocodeResult?.let { result ->
                result.regeocodeAddress?.let {
                    it.formatAddress?.let {
                        if (result.regeocodeAddress.pois.size > 0) {
                            findView<TextView>(R.id.tv_adname).text = result.regeocodeAddress.pois.first().toString()
                        } else {
                            findView<TextView>(R.id.tv_adname).text = result.regeocodeAddress.province + result.regeocodeAddress.city + result.regeocodeAddress.district
                        }

                        findView<TextView>(R.id.tv_address).text = result.regeocodeAddress.formatAddress
                        address = result.regeocodeAddress.formatAddress
                        latitude = result.regeocodeQuery.point.latitude.toString()
                        longitude = result.regeocodeQuery.point.longitude.toString()
                    }
                }

            }
        }
    }

    override fun onGeocodeSearched(geocodeResult: GeocodeResult?, rCode: Int) {
        //no-op
    }

    /**
     * Lookups are served from the cache after the first one. An id that resolves to null is looked
     * up again on each call, since a cached null counts as a miss.
     */
    fun <T : View> findView(@IdRes id: Int): T {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view as T
    }

}
