/*
 * Lets the user pick a place on a Google map and hands it back to the calling screen as a
 * JavaScript call string. onCreate asks for the map asynchronously, and onMapReady then sets up
 * the UI and the location, tap and camera-idle listeners. All later work needs a non-null map. A
 * single marker is created on the first placement and moved after that, and updateMarker records
 * its coordinates. Each time the camera stops, reverseGeocode turns the camera centre into the
 * on-screen labels and locationName. The submit button packs locationName, latitude and longitude
 * into the result.
 */
package com.meltatec.CPC.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.location.Geocoder
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import androidx.fragment.app.FragmentTransaction

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.UiSettings
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.meltatec.CPC.R
import com.meltatec.CPC.utlis.KeyboardUtils


import app.home.MapFragment

import java.io.IOException
import java.util.Locale

class MapGoogleActivity : AppCompatActivity(), OnMapReadyCallback, View.OnClickListener,
    GoogleMap.OnMyLocationButtonClickListener {
    private lateinit var fragmentTransaction: FragmentTransaction
    private var searchFragment: MapFragment? = null
    private var adNameText: TextView? = null
    private var addressText: TextView? = null
    private var map: GoogleMap? = null
    private var markerOptions: MarkerOptions? = null
    private var marker: Marker? = null
    var currentLatLng: LatLng? = null
    private var uiSettings: UiSettings? = null
    /**
     * Fallback text: reverseGeocode returns it until a geocoder result replaces it.
     */
    private var address = "获取不到地址 \n"
    /**
     * Name sent back by the submit button; reverseGeocode and updateLocation set it.
     */
    private var locationName = ""
    /**
     * Set only by updateMarker as Double.toString text, so it follows the marker and not the
     * camera centre.
     */
    private var latitude = ""
    private var longitude = ""


    //逆向地理编码
    @SuppressLint("SetTextI18n")
    fun reverseGeocode(latLng: LatLng): String {
        // Asks for at most one result per call. An IOException is only printed, and the method
        // then returns whatever address already held.
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            val result = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1)
            val sb = StringBuilder()
            // With no result the labels stay as they are, and the earlier address (at first the
            // fallback) is returned.
            if (result.size > 0) {
                val address = result[0]
                // The loop stops before maxAddressLineIndex, and it does not run when the index is
                // -1.
                val index = address.maxAddressLineIndex
                var i = 0
                while (i < index) {
                    sb.append(address.getAddressLine(i)).append(" ")
                    i++
                }
                sb.append(address.countryName)
                Log.i("location", "address.getCountryName()==" + address.countryName)
                sb.append(address.adminArea)
                Log.i("location", "address.getAdminArea()==" + address.adminArea)
                sb.append(address.locality).append(" ")
                Log.i("location", "address.getLocality()==" + address.locality)
                sb.append(address.subLocality)
                Log.i("location", "address.getSubLocality()==" + address.subLocality)
                sb.append(address.featureName)
                Log.i("location", "address.getFeatureName()==" + address.featureName)
                // a missing part is left out, not written as "null"
                this.address = address.subLocality.orEmpty() + address.featureName.orEmpty()
                adNameText!!.text = address.featureName
                addressText!!.text = address.subLocality.orEmpty() + address.featureName.orEmpty()
                // Outside the compared country the label shows the whole chain. String
                // concatenation turns missing parts into "null", which replace strips: "France" +
                // null + "Paris" becomes "Francenull Paris" and then "France Paris"-style text
                // without the marker word.
                if (address.countryName != "中国") {
                    addressText!!.text = (address.countryName + address.adminArea + address.locality + address.subLocality + address.featureName).replace("null", "")
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        // Holds either the fresh address or the previous one, so the submit button never sees an
        // empty name from a failed lookup.
        locationName = address
        return locationName
    }

    /**
     * The back button closes the search panel first if it is on screen, and only finishes the
     * activity when no panel is shown.
     */
    fun closeSearch() {
        if (findViewById<FrameLayout>(R.id.fl_seach).isShown) {
            KeyboardUtils.hideKeyboard(this)
            if (searchFragment != null) {
                findViewById<FrameLayout>(R.id.fl_seach).visibility = View.GONE
                fragmentTransaction.hide(searchFragment!!)
            }
        } else {
            finish()
        }
    }

    /**
     * Must run after onMapReady has stored the map, because every call here dereferences it.
     */
    fun initUiSettings() {
        uiSettings = map!!.uiSettings

        uiSettings!!.setZoomControlsEnabled(false)

        uiSettings!!.setZoomControlsEnabled(false)

        //显示指南针
        uiSettings!!.setCompassEnabled(true)

        uiSettings!!.isMyLocationButtonEnabled = false

        // Turns on the my-location layer, which feeds the location-change listener set in
        // onMapReady. The platform requires a location permission to have been granted first.
        map!!.isMyLocationEnabled = true

        map!!.isMyLocationEnabled = true

        map!!.isMyLocationEnabled = true
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Does nothing until the first fix has set currentLatLng. After that it puts the
            // marker on the fix and zooms to level 18.
            R.id.fl_location -> if (currentLatLng != null) {
                updateMarker(currentLatLng!!)
                map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 18f))
            }
            R.id.iv_back -> closeSearch()
            // Keeps the current centre and adds one zoom level, for example 15 to 16. Zoom-out
            // below subtracts one.
            R.id.iv_zoom_in -> {
                val mapStatus = map!!.cameraPosition
                val curZoom: Float = mapStatus.zoom
                val target: LatLng = mapStatus.target
                map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(target, curZoom + 1))
            }
            R.id.iv_zoom_out -> {
                val mapStatus2 = map!!.cameraPosition
                val curZoom2: Float = mapStatus2.zoom
                val target2: LatLng = mapStatus2.target
                map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(target2, curZoom2 + -1))
            }
            // With callback "cb", name "A'B", latitude "31.2" and longitude "121.5", the result is
            // cb({'locationName':'A\'B','latitude':'31.2','longitude':'121.5'}). Without a
            // callback extra the activity finishes with no result set.
            R.id.tv_submit -> {
                val callback = intent.getStringExtra("callback")
                if (callback != null) {
                    val result = "$callback({'locationName':'${escapeJs(locationName)}','latitude':'$latitude','longitude':'$longitude'})"
                    val intent = Intent()
                    intent.putExtra("callback", result)
                    setResult(Activity.RESULT_OK, intent)
                }
                finish()
            }
        }
    }

    //转义JS单引号字符串中的特殊字符
    private fun escapeJs(value: String): String {
        // Backslashes must be doubled first. Done later, that step would double the backslash
        // added before a quote, and the quote would end the JS string.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
    }


    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_zgx_google_map)
        adNameText = findViewById<View>(R.id.tv_adname) as TextView
        addressText = findViewById<View>(R.id.tv_address) as TextView
        // The map fragment must be in the layout. getMapAsync later calls onMapReady, which
        // installs all map listeners.
        val fragment = supportFragmentManager.findFragmentById(R.id.fm_google_map) as SupportMapFragment?
        fragment!!.getMapAsync(this)
        findViewById<FrameLayout>(R.id.fl_location).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_zoom_in).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_zoom_out).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_submit).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
    }


    /**
     * Clearing map is what the delayed runnable in onMapReady checks before touching the map.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (map != null) {
            map = null
        }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap
        initUiSettings()
        //仅在首次定位时移动镜头
        var isFirstLoc = true
        // Each fix stores currentLatLng and also publishes it through MapFragment.latLng. Only the
        // first fix geocodes, places the marker and centres the camera. Two seconds later the
        // camera animates to the newest fix at zoom 18.
        map!!.setOnMyLocationChangeListener { location ->
            currentLatLng = LatLng(location.latitude, location.longitude)
            MapFragment.latLng = LatLng(location.latitude, location.longitude)
            if (isFirstLoc) {
                updateLocation(location)
                val currentLatLng = LatLng(location.latitude, location.longitude)
                updateMarker(currentLatLng)
                map!!.moveCamera(CameraUpdateFactory.newLatLng(currentLatLng))
                Handler().postDelayed({
                    // onDestroy clears map: a picker closed within the two seconds has nothing to update
                    if (map == null) return@postDelayed
                    if (this@MapGoogleActivity.currentLatLng != null) {
                        updateMarker(this@MapGoogleActivity.currentLatLng!!)
                    }
                    map!!.animateCamera(CameraUpdateFactory.newLatLngZoom(this@MapGoogleActivity.currentLatLng, 18f))
                }, 2000)
                isFirstLoc = false
            }
            // Turns the my-location layer off after each handled fix.
            map!!.isMyLocationEnabled = false
        }
        // A tap moves the marker and centres the camera there. The camera-idle listener then
        // geocodes the same point.
        map!!.setOnMapClickListener { latLng ->
            val target = LatLng(latLng.latitude, latLng.longitude)
            updateMarker(target)
            map!!.moveCamera(CameraUpdateFactory.newLatLng(target))
        }
        // Each stop of the camera reverse-geocodes its centre, refreshing both labels and
        // locationName.
        map!!.setOnCameraIdleListener { reverseGeocode(map!!.cameraPosition.target) }
    }

    override fun onMyLocationButtonClick(): Boolean {
        TODO("not implemented")
    }

    @SuppressLint("SetTextI18n")
    fun updateLocation(location: Location) {
        val geocoder = Geocoder(this, Locale.getDefault())
        try {
            val result = geocoder.getFromLocation(location.latitude, location.longitude, 1)
            val sb = StringBuilder()
            if (result.size <= 0) {
                return
            }
            val address = result[0]
            val index = address.maxAddressLineIndex
            var i = 0
            while (i < index) {
                sb.append(address.getAddressLine(i)).append(" ")
                i++
            }
            sb.append(address.countryName)
            Log.i("location", "address.getCountryName()==" + address.countryName)
            sb.append(address.adminArea)
            Log.i("location", "address.getAdminArea()==" + address.adminArea)
            sb.append(address.locality).append(" ")
            Log.i("location", "address.getLocality()==" + address.locality)
            sb.append(address.subLocality)
            Log.i("location", "address.getSubLocality()==" + address.subLocality)
            sb.append(address.featureName)
            Log.i("location", "address.getFeatureName()==" + address.featureName)
            this.address = address.subLocality.orEmpty() + address.featureName.orEmpty()
            locationName = this.address
            adNameText!!.text = address.featureName
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * The first call creates the marker with the inflated icon. Later calls move that same marker,
     * so an icon built on a later call is not applied. Either path geocodes the point for the
     * title.
     */
    fun updateMarker(latLng: LatLng) {
        val view: View = LayoutInflater.from(this).inflate(R.layout.marker, null)
        val bitmapDescriptor = viewToBitmapDescriptor(this, view)
        if (markerOptions == null) {
            markerOptions = MarkerOptions().icon(bitmapDescriptor).title(reverseGeocode(latLng)).position(latLng)

            marker = map!!.addMarker(markerOptions)
        } else {
            marker!!.hideInfoWindow()
            // The fl_show panel is made visible only when an existing marker is moved, not when it
            // is first created.
            findViewById<FrameLayout>(R.id.fl_show).visibility = View.VISIBLE
            if (marker!!.title != "") {
                marker!!.title = ""
            }
            marker!!.position = latLng
            marker!!.title = reverseGeocode(marker!!.position)
        }
        // The submit button returns these as text, for example 31.2304 becomes "31.2304".
        latitude = latLng.latitude.toString()
        longitude = latLng.longitude.toString()
    }

    /**
     * Returns null if the drawing cache is null or anything throws.
     */
    fun getBitmapFromView(view: View): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            disableHorizontalScrolling(view)
            // Drops any old cache so the capture reflects the fresh measure and layout.
            view.destroyDrawingCache()
            // An UNSPECIFIED spec in both directions lets the view take its natural size, and
            // layout then places it at the origin.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            val drawingCache: Bitmap? = view.drawingCache
            if (drawingCache != null) {
                // Copies the cache into an ARGB_8888 bitmap, so the result is a separate bitmap
                // from the view's own cache.
                bitmap = drawingCache.copy(Bitmap.Config.ARGB_8888, false)
            }
        } catch (t: Throwable) {
            Log.d("", "getBitmapFromView: ")
        }
        return bitmap
    }

    /**
     * Wraps the view in a new FrameLayout and enables its drawing cache, which getBitmapFromView
     * reads.
     */
    fun viewToBitmapDescriptor(context: Context?, view: View?): BitmapDescriptor? {
        val frameLayout = FrameLayout(context)
        frameLayout.addView(view)
        frameLayout.isDrawingCacheEnabled = true
        val bitmap = getBitmapFromView(frameLayout)
        val bd = BitmapDescriptorFactory.fromBitmap(bitmap)
        bitmap!!.recycle()
        return bd
    }

    /*
     * 禁止scrollview的textview滑动
     */
    fun disableHorizontalScrolling(view: View?) {
        // Walks the tree depth-first so every nested TextView, not just direct children, is
        // measured with horizontal scrolling turned off.
        if (view is ViewGroup) {
            val group = view
            for (i in 0 until group.childCount) {
                val child = group.getChildAt(i)
                disableHorizontalScrolling(child)
            }
        } else if (view is TextView) {
            view.setHorizontallyScrolling(false)
        }
    }




}
