/*
 * The result is written into GoogleMapInfoLocationModel's shared fields, not returned, so callers
 * read that model after refresh() ends. On failure only success and message change, and longitude
 * and latitude keep whatever an earlier call stored. No new fix is requested, so a device with no
 * cached fix reports failure. The context comes from setContext, falling back to the application
 * context; with neither, refresh returns and the model is left untouched.
 */
package app.bootstrap

import android.annotation.SuppressLint
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import com.meltatec.CPC.MyApplication
import com.meltatec.CPC.model.GoogleMapInfoLocationModel

/**
 * The system (Google) location fallback of LocationBridge: refresh() reads the last known fix of
 * the device's location providers into GoogleMapInfoLocationModel, with the address from Geocoder.
 */
class AppContextHelper {

    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }

    @SuppressLint("MissingPermission")
    fun refresh() {
        val ctx = context ?: MyApplication.getAppContext() ?: return
        // Without a location service, refresh returns and the model is left as it was.
        val manager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return
        var best: Location? = null
        try {
            // getProviders(true) lists only enabled providers. The newest fix by time wins: a gps
            // fix at time 1000 loses to a network fix at time 5000.
            for (provider in manager.getProviders(true)) {
                val location = manager.getLastKnownLocation(provider) ?: continue
                if (best == null || location.time > best.time) {
                    best = location
                }
            }
        } catch (e: SecurityException) {
            // A SecurityException is thrown when location permission is missing. Its message is
            // kept, with a fixed text when it has none.
            GoogleMapInfoLocationModel.success = false
            GoogleMapInfoLocationModel.message = e.message ?: "出错"
            return
        }
        // Reached when no enabled provider had a cached fix.
        if (best == null) {
            GoogleMapInfoLocationModel.success = false
            GoogleMapInfoLocationModel.message = "出错"
            return
        }
        // success is set before geocoding, so a failed address lookup still leaves valid
        // coordinates and clears only the address.
        GoogleMapInfoLocationModel.success = true
        GoogleMapInfoLocationModel.longitude = best.longitude.toString()
        GoogleMapInfoLocationModel.latitude = best.latitude.toString()
        try {
            // getFromLocation runs synchronously, so refresh blocks the calling thread until the
            // lookup finishes.
            val addresses = Geocoder(ctx).getFromLocation(best.latitude, best.longitude, 1)
            if (!addresses.isNullOrEmpty()) {
                val address = addresses[0]
                GoogleMapInfoLocationModel.address = address.getAddressLine(0) ?: ""
                GoogleMapInfoLocationModel.country = address.countryName ?: ""
            } else {
                // Only address is reset here; country keeps its earlier value.
                GoogleMapInfoLocationModel.address = ""
            }
        } catch (e: Exception) {
            GoogleMapInfoLocationModel.address = ""
        }
    }
}
