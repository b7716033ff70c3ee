package app.api

import android.content.Context
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxSchedulers {

    /**
     * Runs the request on the io scheduler and delivers on the main thread. The context is the
     * caller's (activity or application); nothing here needs it.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun <T> transformer(context: Context?): ObservableTransformer<T, T> {
        // subscribeOn moves the whole upstream to io wherever it sits; observeOn only affects what
        // follows, so the caller's operators and subscriber run on the main thread.
        return ObservableTransformer { upstream ->
            upstream.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
        }
    }
}
