package app.bootstrap

import android.content.Context
import com.meltatec.CPC.MyApplication

object LanguageUtil {

    /**
     * The app language as a locale code ("zh_CN", "en", "ms", ...): the language saved through
     * I18nUtils, where the saved choice 0 ("follow the system") gives the device language.
     */
    @JvmStatic
    fun getLanguage(context: Context?): String {
        // Throws when no context is passed and the application context is not set. Locale.toString
        // joins language and country with "_", as in "zh_CN".
        val ctx = context ?: MyApplication.getAppContext()!!
        return I18nUtils.resolveLocale(I18nUtils.getSavedLanguage(ctx)).toString()
    }
}
