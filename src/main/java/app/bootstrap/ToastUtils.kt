package app.bootstrap

import android.widget.Toast
import androidx.annotation.StringRes
import com.meltatec.CPC.MyApplication

/**
 * Short toasts on the application context.
 */
object ToastUtils {

    @JvmStatic
    fun show(text: CharSequence?) {
        show(text, Toast.LENGTH_SHORT)
    }

    @JvmStatic
    fun show(@StringRes resId: Int) {
        val context = MyApplication.getAppContext() ?: return
        show(context.getString(resId), Toast.LENGTH_SHORT)
    }

    /** duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). */
    @JvmStatic
    fun show(text: CharSequence?, duration: Int) {
        val context = MyApplication.getAppContext() ?: return
        Toast.makeText(context, text, duration).show()
    }
}
