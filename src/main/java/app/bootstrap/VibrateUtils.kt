package app.bootstrap

import android.content.Context
import android.os.Vibrator

object VibrateUtils {

    /** Vibration pattern: wait 0 ms, vibrate 500 ms. */
    private val PATTERN = longArrayOf(0, 500)

    /** repeat: index in the pattern to repeat from, -1 vibrates once. */
    @JvmStatic
    fun vibrate(context: Context?, repeat: Int) {
        // A null context or a missing vibrator service returns without vibrating.
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator? ?: return
        // The pattern overload is deprecated from API 26. With repeat 0 the 500 ms pulse repeats
        // until the vibration is cancelled.
        @Suppress("DEPRECATION")
        vibrator.vibrate(PATTERN, repeat)
    }
}
