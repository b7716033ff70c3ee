package com.meltatec.CPC.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log
import com.igexin.sdk.PushManager

/**
 * Takes the phone maker's push token that MyJPushMessageReceiver forwards (extra "token", "<platform>_<token>")
 * and hands it to the Getui push SDK, then stops.
 */
class GTRegisterTokenService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val token = intent?.getStringExtra("token")
        // A missing or empty token does nothing, and the service still stops.
        if (!token.isNullOrEmpty()) {
            PushManager.getInstance().initialize(applicationContext)
            Log.i("GTRegisterTokenService", "vendor token $token")
        }
        // Stops only if no later start request has arrived since this one.
        stopSelf(startId)
        // Not restarted after the system kills it.
        return START_NOT_STICKY
    }
}
