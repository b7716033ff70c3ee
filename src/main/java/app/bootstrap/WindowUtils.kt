package app.bootstrap

import android.app.Activity
import android.view.View
import android.view.WindowManager

/**
 * Window set-up of the start (splash) screen.
 */
object WindowUtils {

    /** Full screen: the splash hides the status bar text. */
    @JvmStatic
    fun initWindow(activity: Activity) {
        // Passing FLAG_FULLSCREEN as both value and mask sets only that flag and leaves the other
        // window flags as they are.
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    /** Transparent status bar with the content drawn under it. */
    @JvmStatic
    fun initStatusBar(activity: Activity) {
        StatusBarUtils.setTransparentStatusBar(activity)
    }

    /** The navigation bar is hidden until the user swipes it in. */
    @JvmStatic
    fun initNavigationBar(activity: Activity) {
        val decorView = activity.window.decorView
        // OR keeps the flags that are already set, such as those from the transparent status bar
        // set-up.
        decorView.systemUiVisibility = decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                // LAYOUT_HIDE_NAVIGATION lays the content out as if the bar were hidden, so it
                // does not jump when the bar is swiped in. STICKY hides the bar again after a
                // moment.
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    /** While the token check runs behind the loading background the screen stays on. */
    @JvmStatic
    fun prepareLoadingWindow(activity: Activity) {
        // The flag stays on the window until it is cleared; nothing here clears it.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
