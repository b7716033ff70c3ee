/*
 * A single static call builds and sends one broadcast and keeps nothing between calls.
 */
package app.bootstrap

import android.content.Context
import android.content.Intent
import com.meltatec.CPC.MyApplication

object BadgeHelper {

    /**
     * Shows count on the launcher icon (0 clears it) through the launcher badge broadcast.
     */
    @JvmStatic
    fun updateBadge(count: Int, context: Context?) {
        // Falls back to the application context; with neither, nothing is sent.
        val ctx = context ?: MyApplication.getAppContext() ?: return
        val launch = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val intent = Intent("android.intent.action.BADGE_COUNT_UPDATE")
        intent.putExtra("badge_count", count)
        intent.putExtra("badge_count_package_name", ctx.packageName)
        // This extra is null when the package has no launch intent.
        intent.putExtra("badge_count_class_name", launch?.component?.className)
        ctx.sendBroadcast(intent)
    }
}
