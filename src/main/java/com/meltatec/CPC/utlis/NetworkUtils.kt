/*
 * Answers connectivity questions from the app-wide context: the active network's state and
 * generation through ConnectivityManager, and the current Wi-Fi name and access point through
 * WifiManager. When no context or service is at hand the queries fall back to false, NETWORK_NO or
 * an empty string.
 */
package com.meltatec.CPC.utlis

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import com.meltatec.CPC.MyApplication

object NetworkUtils {

    enum class NetworkType {
        NETWORK_WIFI,
        NETWORK_4G,
        NETWORK_3G,
        NETWORK_2G,
        NETWORK_UNKNOWN,
        NETWORK_NO
    }

    @SuppressLint("MissingPermission")
    private fun activeNetworkInfo(): NetworkInfo? {
        // Null while the application context is not set, which callers then treat as no network.
        val context = MyApplication.getAppContext() ?: return null
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo
    }

    /** Whether a network connection is up. */
    @JvmStatic
    fun isConnected(): Boolean = activeNetworkInfo()?.isConnected == true

    @JvmStatic
    fun getNetworkType(): NetworkType {
        val info = activeNetworkInfo()
        // A network that exists but is not available counts as none.
        if (info == null || !info.isAvailable) return NetworkType.NETWORK_NO
        if (info.type == ConnectivityManager.TYPE_WIFI) return NetworkType.NETWORK_WIFI
        // Anything that is neither Wi-Fi nor mobile, such as ethernet, is reported as unknown.
        if (info.type != ConnectivityManager.TYPE_MOBILE) return NetworkType.NETWORK_UNKNOWN
        // Mobile subtypes map to a generation; for example HSPAP falls in the 3G group and LTE or
        // IWLAN in 4G, while any subtype not listed gives NETWORK_UNKNOWN.
        return when (info.subtype) {
            TelephonyManager.NETWORK_TYPE_GSM, TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN -> NetworkType.NETWORK_2G
            TelephonyManager.NETWORK_TYPE_TD_SCDMA, TelephonyManager.NETWORK_TYPE_EVDO_A,
            TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD, TelephonyManager.NETWORK_TYPE_HSPAP -> NetworkType.NETWORK_3G
            TelephonyManager.NETWORK_TYPE_IWLAN, TelephonyManager.NETWORK_TYPE_LTE -> NetworkType.NETWORK_4G
            else -> NetworkType.NETWORK_UNKNOWN
        }
    }

    /** Name of the connected Wi-Fi network without the quotes Android puts around it. */
    @JvmStatic
    fun getSSID(context: Context?): String {
        val info = wifiManager(context)?.connectionInfo ?: return ""
        // Every double quote is removed, inner ones too; a null ssid gives an empty string.
        return (info.ssid ?: "").replace("\"", "")
    }

    /** MAC address of the connected access point. */
    @JvmStatic
    fun getBSSID(context: Context?): String {
        val info = wifiManager(context)?.connectionInfo ?: return ""
        return info.bssid ?: ""
    }

    private fun wifiManager(context: Context?): WifiManager? {
        // The service is taken from the application context, whichever context was passed.
        val ctx = context ?: MyApplication.getAppContext() ?: return null
        return ctx.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
    }
}
