package app.api

import android.content.pm.ApplicationInfo
import android.util.Base64
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import com.meltatec.CPC.MyApplication
import com.meltatec.CPC.R
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The one Retrofit client of the app, plus the server addresses (all taken from the string
 * resource server_url) and the few values the screens hand to each other between requests.
 */
class ApiClient private constructor() {

    val apiService: ApiService

    init {
        // The interceptor reads authMode and loginStatus per request, so changing them affects the
        // next request without rebuilding the client.
        val client = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor())
            .build()
        // Scalars first, so String bodies and replies stay raw text; everything else goes through Gson.
        apiService = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    /**
     * authMode (or loginStatus) 1: the user's access token as Bearer; authMode 0: the client's
     * Basic credentials (token endpoints); authMode 2: no Authorization header.
     */
    private class AuthInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val builder = chain.request().newBuilder()
            // loginStatus 1 wins over authMode, so the scanned QR login request carries the Bearer
            // token even while authMode is 0 or 2.
            if (authMode == 1 || loginStatus == 1) {
                builder.header("Authorization", "Bearer " + SpUtils.getString(PrefKeys.ACCESS_TOKEN))
            } else if (authMode == 0) {
                // NO_WRAP keeps the encoded value on one line; the default flags end it with a
                // line break, which a header value cannot hold.
                val credentials = Base64.encodeToString(CLIENT_CREDENTIALS.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                builder.header("Authorization", "Basic $credentials")
            }
            // Any other mode leaves the request as built; header() replaces an Authorization
            // header the request already had rather than adding a second one.
            return chain.proceed(builder.build())
        }
    }

    companion object {
        /**
         * Joined as id:secret, the form Basic authentication encodes.
         */
        private const val CLIENT_CREDENTIALS = "CLIENT_ID:CLIENT_SECRET"

        /** The server address with its trailing slash: the Retrofit base. */
        val BASE_URL: String = MyApplication.getAppContext()!!.getString(R.string.server_url)
        /** The server address without the trailing slash; callers append "/usercenter/...". */
        val apiUrl: String = BASE_URL.removeSuffix("/")
        /**
         * These addresses are plain concatenations, so they depend on BASE_URL ending in "/": a
         * base ".../" gives ".../usercenter/".
         */
        val ucUrl: String = BASE_URL + "usercenter/"
        val wapUrl: String = BASE_URL + "wap/"
        val HOME_HOST_URL: String = wapUrl
        val ORG_HOST_URL: String = BASE_URL + "wap/org/"
        val chooseOrgUrl: String = BASE_URL + "wap/chooseOrg"
        val bindPhoneUrl: String = BASE_URL + "wap/bindPhone"
        val firstLoginUrl: String = BASE_URL + "wap/firstLogin"
        val CRY_CODE_URL: String = BASE_URL + "config/countryCodes"
        val APP_INFO_CONFIG: String = BASE_URL + "config/appInfo"
        /** The app-config server (the maintenance switch); a host of its own, on the same server here. */
        var APP_CONFIG_URL: String = BASE_URL + "appconfig/"

        /** Which Authorization header goes with the next requests (see AuthInterceptor). */
        var authMode = 0
        /** 1 while the scanned QR login request runs. */
        var loginStatus = 0
        /** 1 when the maintenance page is to be shown before anything else. */
        var downTimePending = 0
        /** 1 after a QR scan opened a page, so WebViewActivity knows it came from a scan. */
        var openedByScan = 0
        /** Where the login screen was reached from: "home", "login" or "". */
        var loginFrom = ""
        /** Server environment: "dev", "test" or "prod". */
        var serverEnv = ""
        /** A page to open in WebViewActivity when HomeActivity comes back. */
        var openAppUrl = ""
        /** Package name of a third-party app to open from HomeActivity. */
        var openAppPackage = ""
        /** 1 when a page (openHomePage) left new tab addresses and a language that HomeActivity still has to apply. */
        var settingsPending = 0
        /** That language: "zh", "en" or "system". */
        var pendingLang = ""
        /** 1 once; MessageFragment acts on it and resets it to 0. */
        var passParamPending = 0
        /** Whether the auto login from the web page runs. */
        var autoLoginState = 0
        /** State of the title bar's right button ("" = hidden). */
        var rightBtnState = ""
        /** Script the title bar's right text runs. */
        var rightTextJs = ""
        /** 1 when the previous page left a script (lastViewJs) to run on return. */
        var lastViewJsPending = 0
        var lastViewJs = ""
        /** JS function that gets the uploaded image after crop. */
        var imgCallback = ""
        var imgCount = ""
        /** Upload address of the picture and face uploads. */
        var uploadImgUrl = ""
        /** JS function that gets the face upload result. */
        var faceCallback = ""
        var accessToken = ""
        var cameraPending = false
        /** The lang header the web page asked for. */
        var lang = ""
        val cache = HashMap<String, Any?>()

        /** Face capture: true once a photo is taken; photoPath holds its path; faceUploadResult the upload result. */
        @JvmField
        var photoTaken = false
        @JvmField
        var photoPath = ""
        @JvmField
        var faceUploadResult = ""

        /** True when the app was built debuggable. */
        val isInDebug: Boolean
            get() = (MyApplication.getAppContext()!!.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        /** True when the app talks to the production server (the same test as StartActivity's serverEnv). */
        fun isServer(): Boolean = !BASE_URL.contains("dev") && !BASE_URL.contains("test")

        /**
         * False when the flag was never saved, e.g. on a fresh install.
         */
        fun isLogin(): Boolean = SpUtils.getBoolean(PrefKeys.IS_LOGIN, false)

        private var instance: ApiClient? = null

        /**
         * Built on the first call and reused, so all requests share one OkHttpClient, one
         * interceptor and the same base address.
         */
        fun getInstance(): ApiClient {
            if (instance == null) {
                instance = ApiClient()
            }
            return instance!!
        }
    }
}
