/*
 * Starts the X5 web core initialisation as soon as this service is created, using the application
 * context rather than the service's own, with a callback that discards the results.
 */
package com.meltatec.CPC.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.meltatec.CPC.MyApplication
import com.tencent.smtt.sdk.QbSdk

class AdvanceLoadX5Service : Service() {
    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    override fun onCreate() {
        super.onCreate()
        QbSdk.initX5Environment(MyApplication.getAppContext(), PreInitCallback())
    }

    // The X5 core is only preloaded here; the init results are ignored.
     class  PreInitCallback: QbSdk.PreInitCallback {
        override fun onViewInitFinished(initialized: Boolean) {
        }

        override fun onCoreInitFinished() {
        }
    }

}
