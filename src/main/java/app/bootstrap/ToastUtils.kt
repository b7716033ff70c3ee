package app.bootstrap

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes
import com.meltatec.CPC.MyApplication

/**
 * Short toasts on the application context, shown on the main thread whichever thread calls.
 */
object ToastUtils {

    @JvmStatic
    fun show(text: CharSequence?) {
        show(text, Toast.LENGTH_SHORT)
    }

    @JvmStatic
    fun show(@StringRes resId: Int) {
        // Without an application context the toast is dropped silently.
        val context = MyApplication.getAppContext() ?: return
        show(context.getString(resId), Toast.LENGTH_SHORT)
    }

    /** duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    @JvmStatic
    fun show(text: CharSequence?, duration: Int) {
        // Without an application context the toast is dropped silently.
        val context = MyApplication.getAppContext() ?: return
        val show = Runnable { Toast.makeText(context, text, duration).show() }
        // A Toast needs a looper thread. Off the main thread the toast is posted to the main
        // looper, so it appears only after the caller has returned.
        if (Looper.myLooper() == Looper.getMainLooper()) show.run() else Handler(Looper.getMainLooper()).post(show)
    }
}
