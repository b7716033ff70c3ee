package app.bootstrap

/**
 * Names of the values the app keeps in SharedPreferences (SpUtils), plus a few intent-extra and
 * cache keys and fixed texts. One stored value has one key.
 */
object PrefKeys {
    // Session (written at login, cleared at logout)
    const val USER_ID = "user_id"
    /**
     * Read by ApiClient's AuthInterceptor for every Bearer request. Changing a key's string leaves
     * values saved under the old string unread.
     */
    const val ACCESS_TOKEN = "access_token"
    const val REFRESH_TOKEN = "refresh_token"
    /** Int, seconds. */
    const val EXPIRES_IN = "expires_in"
    /** Long, epoch milliseconds the access token expires at. */
    const val EXPIRES_TIME = "expires_time"
    /** "local" or "enterprise". */
    const val LOGIN_TYPE = "login_type"
    /** Boolean: a user is logged in. */
    const val IS_LOGIN = "is_login"
    /** Boolean: the last login was a local (resp. enterprise) account that succeeded. */
    const val LOCAL_LOGGED_IN = "local_logged_in"
    const val ENTERPRISE_LOGGED_IN = "enterprise_logged_in"

    // Saved accounts
    const val LOCAL_ACCOUNT = "local_account"
    /** Password of the local account. */
    const val PASSWORD = "password"
    const val ENTERPRISE_ACCOUNT = "enterprise_account"
    const val ENTERPRISE_CODE = "enterprise_code"
    const val ENTERPRISE_PASSWORD = "enterprise_password"
    /** Password handed to the login screen for an automatic login (with the key "name"). */
    const val USER_PASSWORD = "passw"

    // Organisation and member (also read under these literal keys)
    const val ORG_ID = "orgId"
    const val ORG_NAME = "orgName"
    const val MEMBER_ID = "memberId"
    const val MEMBER_NAME = "memberName"
    const val MEMBER_NO = "memberNo"
    const val UNIT_IDS = "unitIds"
    const val UNIT_NAMES = "unitNames"
    const val organizationType = "organizationType"
    /** The web page's cache string (userInfo / ORGINFO), saved under the user id at logout. */
    const val SAVE_URL_CACHE_VALUE = "save_url_cache_value"

    // Pages
    /** The entry page built at login. */
    const val WEB_URL = "web_url"
    const val LAST_WEB_URL = "last_web_url"
    const val HOME_URL = "home_url"
    const val MESSAGE_URL = "message_url"
    const val MY_URL = "my_url"
    const val HOME_TITLE = "home_title"
    const val MESSAGE_TITLE = "message_title"
    const val MINE_TITLE = "mine_title"
    /** Int: 1 shows the news tab. */
    const val NEWS_SHOW = "news_show"
    const val NEWS_URL = "news_url"
    const val URL_PARAMS = "url_params"
    const val QR_PARAMS = "qr_params"
    const val homePathKey = "home_path"
    const val homeBaseUrlKey = "home_base_url"
    const val defaultHomeUrlKey = "default_home_url"
    /** Name of the page's JS function told about network changes. */
    const val JS_NETWORK_CALLBACK = "js_network_callback"
    /** Boolean: the page hides the native title bar. */
    const val NAV_BAR_HIDDEN = "nav_bar_hidden"

    // App
    const val APP_TYPE = "app_type"
    const val DEVICE_ID = "device_id"
    const val VERSION_NAME = "version_name"
    /** Boolean, true until the guide was shown. */
    const val IS_FIRST_RUN = "is_first_run"
    /** Boolean, true until the user agreed to the agreement. */
    const val SHOW_AGREEMENT = "show_agreement"
    /** e.g. "+86". */
    const val MOBILE_AREA_CODE = "mobile_area_code"
    /** Int: index of the selected country. */
    const val MOBILE_CODE_COUNTRY = "mobile_code_country"
    const val AMAP_KEY = "amap_key"

    // Intent extra and object-cache keys
    /** The scanned QR code handed to QRLoginActivity. */
    const val QR_LOGIN_CODE = "qr_login_code"
    const val LOGIN_MODEL = "login_model"
    const val LOCATION = "location"

    // Fixed texts
    /** The app code the page asks for (getAppCode). */
    const val APP_CODE = "app_mpm_android"
    /**
     * A fixed text, not a preference key.
     */
    const val REQUEST_FAILED = "请求失败"
}
