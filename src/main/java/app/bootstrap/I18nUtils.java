/*
 * Picks, applies and stores the app's UI locale from an integer index: 0 follows the system
 * locale, 1 gives English, 2 Chinese, 3 Malay, and any other index gives defaultLocale.
 * resolveLocale maps the index, setLocale writes it into the context's resource configuration, and
 * saveLanguage and getSavedLanguage keep it under one key in the private "i18n" preferences file.
 * applyLanguage first compares against the current locale, so only a real change rewrites the
 * configuration and opens a new screen. toLocaleCode maps string identities to locale codes on its
 * own and does not touch the stored index.
 */
package app.bootstrap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.meltatec.CPC.MyApplication;
import com.meltatec.CPC.activity.HomeActivity;
import com.meltatec.CPC.activity.LoginActivity;
import com.meltatec.CPC.activity.MoreLanguageActivity;

import java.util.Locale;
import java.util.Objects;

public class I18nUtils {
    /**
     * Fallback for indexes outside 0–3; it is public and mutable, so any change made elsewhere
     * alters what unknown indexes resolve to.
     */
    public static Locale defaultLocale = new Locale("zh");

    public static void setLocale(Context context, int langIdx) {
        // The WebView is built and destroyed before the configuration is touched, so its
        // construction comes ahead of the locale update below rather than after it.
        WebView webView = new WebView(context);
        webView.destroy();

        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();

        // This mutates the Configuration object held by the resources in place;
        // updateConfiguration then makes the resources use it for later lookups.
        config.locale = resolveLocale(langIdx);
        LogUtils.info("I18NUtils------->setLocale: " + config.locale.toString());
        resources.updateConfiguration(config, dm);
    }

    /**
     * 将对应的语言保存到shared_prefs
     */
    public static void saveLanguage(Context context, int language) {
        // The file name "i18n" and this key must stay identical to the ones in getSavedLanguage,
        // or saved choices are never read back.
        String LOCALE_KEY = "locale_language";
        SharedPreferences spLang = context.getSharedPreferences("i18n", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = spLang.edit();
        editor.putInt(LOCALE_KEY, language);
        // apply writes to disk asynchronously, but the in-memory preferences update at once, so an
        // immediate getSavedLanguage already sees the new value.
        editor.apply();
    }

    public static void applySavedLanguage(Context context) {
        setLocale(context, getSavedLanguage(context));
    }

    public static boolean isCurrentLanguage(Context context) {
        return isSameLanguage(context, getSavedLanguage(context));
    }

    public static boolean isSameLanguage(Context context, int language) {
        Locale targetLocale = resolveLocale(language);
        Locale currentLocale = context.getResources().getConfiguration().locale;
        // Locale equality also compares country, so a current zh_CN against Locale.CHINESE (index
        // 2, plain "zh") counts as different and triggers a switch.
        boolean isSame = currentLocale.equals(targetLocale);
        LogUtils.info("I18NUtils------->isSameLanguage: " + targetLocale.toString() + " / " + currentLocale.toString() + " / " + isSame);
        return isSame;
    }

    /**
     * 从shared_prefs获取系统设置语言
     */
    public static int getSavedLanguage(Context context) {
        String LOCALE_KEY = "locale_language";
        // With nothing stored, the default 0 means follow the system locale.
        return context.getSharedPreferences("i18n", Context.MODE_PRIVATE).getInt(LOCALE_KEY, 0);
    }

    /**
     * 切换语言界面
     * 首页
     */
    public static void navigateAfterLanguageChange(Activity activity) {
        // Home is relaunched with NEW_TASK plus CLEAR_TASK, which drops the existing back stack so
        // every screen rebuilds under the new locale. From the language screen, Login is simply
        // pushed on top, and any other activity is left as is.
        if (activity instanceof HomeActivity) {
            Intent intent = new Intent(activity, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
        }
        if (activity instanceof MoreLanguageActivity) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    /**
     * 切换应用语言：与当前语言不同时切换并重新打开界面，相同时只保存
     */
    public static void applyLanguage(Activity activity, int language) {
        // The locale is set before navigating, so the started activity inflates with the new
        // resources; the same-language branch still saves, so the stored index reflects the latest
        // choice.
        if (!isSameLanguage(activity, language)) {
            setLocale(activity, language);
            saveLanguage(activity, language);
            navigateAfterLanguageChange(activity);
        } else {
            saveLanguage(activity, language);
        }
    }

    public static String toLocaleCode(Context context, String identity) {
        // default is grouped with "" and "system", so any unknown identity also falls through to
        // the device language. A language string containing "zh" yields zh_CN, one containing "ms"
        // yields ms_MY, and anything else yields en_US. A null identity throws
        // NullPointerException at this switch.
        switch (identity) {
            case "english":
                return "en_US";
            case "chinese":
                return "zh_CN";
            case "malaysian":
                return "ms_MY";
            default:
            case "":
            case "system":
                String lang = LanguageUtil.getLanguage(context);
                if (lang.contains("zh")) return "zh_CN";
                if (lang.contains("ms")) return "ms_MY";
                return "en_US";
        }
    }

    public static Locale resolveLocale(int langIdx) {
        switch (langIdx) {
            case 0: // 系统语言
                // From API 24 the first entry of the default LocaleList is used; older devices
                // fall back to Locale.getDefault().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    LocaleList defaultLocales = LocaleList.getDefault();
                    getSavedLanguage(Objects.requireNonNull(MyApplication.Companion.getAppContext()));
                    return defaultLocales.get(0);
                } else {
                    return Locale.getDefault();
                }
            case 1:
                return Locale.ENGLISH;
            case 2:
                return Locale.CHINESE;
            case 3:
                return new Locale("ms");
            default:
                return defaultLocale;
        }
    }
}
