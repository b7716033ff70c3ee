package app.bootstrap

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

object ActivityJumpUtils {

    /** Starts clazz with the bundle as extras; from a non-Activity context in a new task. */
    @JvmStatic
    @JvmOverloads
    fun startActivity(context: Context?, clazz: Class<*>, bundle: Bundle? = null) {
        // A null context starts nothing.
        val ctx = context ?: return
        val intent = Intent(ctx, clazz)
        if (bundle != null) {
            intent.putExtras(bundle)
        }
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK throws,
        // so the flag is added only there.
        if (ctx !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(intent)
    }
}
