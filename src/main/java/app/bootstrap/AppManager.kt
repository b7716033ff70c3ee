package app.bootstrap

import android.content.Context
import android.content.Intent
import com.meltatec.CPC.activity.LoginActivity

object AppManager {

    /** Closes every open screen and opens the login page in a fresh task. */
    @JvmStatic
    fun backToLogin(context: Context?) {
        val ctx = context ?: return
        val stack = ActivityStack.instance
        if (stack?.activities != null) {
            // The tracked screens are finished first; CLEAR_TASK below also removes any that are
            // not tracked.
            stack.finishAll()
        }
        val intent = Intent(ctx, LoginActivity::class.java)
        // NEW_TASK lets an application context start the login page; CLEAR_TASK makes it the only
        // screen, so back leaves the app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        ctx.startActivity(intent)
    }
}
