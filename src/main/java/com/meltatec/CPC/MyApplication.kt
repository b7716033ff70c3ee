/*
 * Sets up process-wide state when the app starts. onCreate stores the application context in a
 * static field for code that has no Context of its own, gives WebView a per-process data directory
 * suffix in secondary processes, applies the saved language, turns logging off and starts a
 * service that preloads the X5 web core. The suffix step needs the current process name, which
 * getCurrentProcessName finds by matching this process's pid against the running app processes.
 */
package com.meltatec.CPC

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import android.webkit.WebView

import app.bootstrap.I18nUtils
import app.bootstrap.LogUtils
import com.meltatec.CPC.service.AdvanceLoadX5Service

class MyApplication : Application() {

    @SuppressLint("DiscouragedPrivateApi")
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }

    fun setWebViewProcessSuffix(context: Context) {
        // if P , auto add
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getCurrentProcessName(context)
            // The main process is named after the package, so it keeps the default WebView data
            // directory and only other processes of the app get a suffix.
            if (context.packageName != processName) {
                // On Android 9 and later, processes of one app may not share a WebView data
                // directory, and the suffix has to be set before this process creates any WebView,
                // which is why it runs from onCreate.
                WebView.setDataDirectorySuffix(processName)
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate() {
        super.onCreate()
        // Stored first so that getAppContext returns a non-null value for everything later in
        // startup; before this line it is null.
        appContext = applicationContext

        // WebView 多进程异常处理
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setWebViewProcessSuffix(this)
        }
        I18nUtils.applySavedLanguage(this)
        LogUtils.enabled = false
        // Preloads the X5 web core in the background before the first web page.
        startService(Intent(this, AdvanceLoadX5Service::class.java))
    }


    fun getCurrentProcessName(context: Context?): String? {
        if (context == null) return null
        val manager: ActivityManager =
            context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The result is null when the context is null or when no listed process has this pid.
        val processes: List<ActivityManager.RunningAppProcessInfo> = manager.getRunningAppProcesses()
        for (process in processes) {
            if (process.pid == Process.myPid()) {
                return process.processName
            }
        }
        return null
    }

    companion object {
        /**
         * Holds the application context, not an activity; it stays null until onCreate runs.
         */
        @SuppressLint("StaticFieldLeak")
        private var appContext: Context? = null

        fun getAppContext(): Context? {
            return appContext
        }
        /**
         * Gives the same result as getAppContext.
         */
        fun fetchAppContext(): Context? {
            return getAppContext()
        }
    }
}
