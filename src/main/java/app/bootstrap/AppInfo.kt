package app.bootstrap

import android.content.Context
import android.content.pm.PackageManager
import com.meltatec.CPC.MyApplication

object AppInfo {

    /** The app's label from the manifest. */
    @JvmStatic
    fun getAppName(): String {
        // Throws when the application context is not set yet, unlike the methods below, which fall
        // back to a default.
        val context = MyApplication.getAppContext()!!
        return context.applicationInfo.loadLabel(context.packageManager).toString()
    }

    /** versionName of this app's package ("" when it cannot be read). */
    @JvmStatic
    fun getAppVersionName(): String {
        val context = MyApplication.getAppContext() ?: return ""
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    /** Whether a package (e.g. "com.autonavi.minimap") is installed on the device. */
    @JvmStatic
    fun isAppInstalled(packageName: String?): Boolean {
        val context = MyApplication.getAppContext() ?: return false
        if (packageName.isNullOrEmpty()) return false
        return try {
            // From Android 11 on, a package not declared as visible to this app is reported as not
            // installed too.
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Whether an activity of the given class name ("com.meltatec.CPC.activity.LoginActivity") is
     * open, i.e. held in the app's ActivityStack.
     */
    @JvmStatic
    fun isActivityRunning(context: Context?, className: String): Boolean {
        // context is not read. Only activities registered in ActivityStack count, and finishing
        // ones are left out.
        val activities = ActivityStack.instance?.activities ?: return false
        return activities.any { it != null && it.javaClass.name == className && !it.isFinishing }
    }
}
