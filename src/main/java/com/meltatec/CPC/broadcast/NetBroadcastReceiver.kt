package com.meltatec.CPC.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.meltatec.CPC.activity.HomeActivity

/**
 * Registered by HomeActivity and MainActivity for Wi-Fi and connectivity changes. On each change
 * the home screen passes the state (1 connected, 0 not) to its web pages.
 */
class NetBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        // A network that exists but is not connected counts as 0.
        val state = if (info != null && info.isConnected) 1 else 0
        // The context is the registering activity, so a change reaching a receiver registered by
        // another activity is ignored.
        if (context is HomeActivity) {
            context.updateFragmentsState(state)
        }
    }
}
