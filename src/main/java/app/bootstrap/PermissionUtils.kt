package app.bootstrap

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import com.meltatec.CPC.MyApplication

object PermissionUtils {

    /** Opens this app's page in the system settings, where denied permissions can be granted. */
    @JvmStatic
    fun goToSettings(context: Context?) {
        val ctx = context ?: MyApplication.getAppContext() ?: return
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", ctx.packageName, null)
        // NEW_TASK because the context may be the application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    @JvmStatic
    fun isNotificationEnabled(context: Context?): Boolean {
        val ctx = context ?: MyApplication.getAppContext() ?: return false
        // Reports the app-wide switch only; a single channel turned off does not make this false.
        return NotificationManagerCompat.from(ctx).areNotificationsEnabled()
    }

    /**
     * True when notifications are allowed; otherwise opens the settings page so the user can
     * allow them, and gives false.
     */
    @JvmStatic
    fun checkNotificationPermission(context: Context?): Boolean {
        if (isNotificationEnabled(context)) return true
        // The settings page opens on every call while notifications stay off.
        goToSettings(context)
        return false
    }
}
