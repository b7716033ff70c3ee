/*
 * Decides where the app goes at launch. initData records any deep link or notification URL.
 * initView sends the user to the guide, to login or to a token check, and checkTokenAndEnter
 * validates the stored access token before opening the main, home or organization screen. A failed
 * or near-expiry token goes to refreshToken, which moves through a refresh grant, then a password
 * grant, then the login screen, with needPasswordLogin and passwordLoginInProgress carrying that
 * state between calls. languageCode and languageSetting are set in onResume from the stored
 * "morelang" choice and feed the API calls and the built URL.
 */
package com.meltatec.CPC.activity

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

import com.meltatec.CPC.MainActivity
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.ChackTokenModel
import com.meltatec.CPC.model.LoginModel
import com.meltatec.CPC.utlis.NetworkUtils
import com.meltatec.CPC.view.StateButton

import app.api.ApiClient
import app.api.RxSchedulers
import app.telsadex.TelsaDexParser
import app.push.NotificationHelper
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.ActivityStack
import app.bootstrap.I18nUtils
import app.bootstrap.LanguageUtil
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.TimeUtils
import app.bootstrap.UpdateDialogHelper
import app.bootstrap.WindowUtils

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

import java.util.Random

class StartActivity : BaseActivity() {
    private var loginModel = LoginModel()
    /**
     * Set after the refresh-token grant fails, so the next refreshToken call sends a password
     * grant instead.
     */
    var needPasswordLogin = false
    /**
     * True while a password grant is pending; a failure with it set opens LoginActivity instead of
     * retrying again.
     */
    var passwordLoginInProgress = false
    /**
     * Picks GuideActivity in initView's routing; initData sets it to false.
     */
    var showGuide = true
    /**
     * Value placed in the lang query parameter of the URL built after a token refresh: zh_CN, en
     * or system.
     */
    var languageSetting = ""
    /**
     * Language argument sent with the token check and token refresh requests; only onResume
     * assigns it, from a known morelang value.
     */
    var languageCode = ""
    /**
     * Filled by HomeActivity.Checker.startCheck and handed to DownTimeActvity when maintenance is
     * pending.
     */
    val launchBundle = Bundle()

    override fun getLayoutId(): Int {
        return R.layout.activity_start
    }

    override fun initData() {
        WindowUtils.initWindow(this)
        WindowUtils.initStatusBar(this)
        WindowUtils.initNavigationBar(this)
        showGuide = false
        val launchIntent = intent
        // Passes the launch intent's data URI and its click2url extra; handleLaunchUrls stores at
        // most one resulting URL in ApiClient.openAppUrl.
        this.handleLaunchUrls(launchIntent.dataString, intent.getStringExtra("click2url"))
    }

    @SuppressLint("CheckResult")
    override fun initView() {
        // The dev test runs first, so a base URL containing both dev and test counts as dev;
        // anything matching neither is prod.
        ApiClient.serverEnv = if (ApiClient.BASE_URL.contains("dev")) "dev" else if (ApiClient.BASE_URL.contains("test")) "test" else "prod"
        SpUtils.put(PrefKeys.DEVICE_ID, ApiClient.serverEnv)
        val savedVersion = SpUtils.getString(PrefKeys.VERSION_NAME)
        // On a first launch nothing is stored, and after an upgrade the stored value differs from
        // 1.5.0, so the update dialog shows; once 1.5.0 is written below it stops appearing.
        if (SpUtils.getString(PrefKeys.VERSION_NAME) != "1.5.0" || savedVersion == "") {
            UpdateDialogHelper.show(this)
        }

        SpUtils.put(PrefKeys.VERSION_NAME, "1.5.0")
        // Below API 23 a non-cancelable notice appears, and the same routing and retry wiring run
        // only after the user taps its button.
        if (Build.VERSION.SDK_INT < 23) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(this.resources.getString(R.string.string_Low_version))
            builder.setCancelable(false)
            builder.setPositiveButton(this.resources.getString(R.string.string_I_know), DialogInterface.OnClickListener { dialog, which ->
                if (showGuide) {
                    val guideIntent = Intent(this, GuideActivity::class.java)
                    this@StartActivity.startActivity(guideIntent)
                    this@StartActivity.finish()
                } else if (!SpUtils.getBoolean(PrefKeys.IS_LOGIN, false)) {
                    val loginIntent = Intent(this, LoginActivity::class.java)
                    this@StartActivity.startActivity(loginIntent)
                    this@StartActivity.finish()
                } else {
                    checkTokenAndEnter()
                }

                this.findViewById<StateButton>(R.id.stb_retry).setOnClickListener(object : android.view.View.OnClickListener {
                    override fun onClick(view: android.view.View) {
                        if (NetworkUtils.isConnected()) {
                            val layout = this@StartActivity.findViewById<LinearLayout>(R.id.ll_not_network)
                            layout.visibility = 8
                            this@StartActivity.checkTokenAndEnter()
                        }

                    }
                })
            })
            builder.create().show()
        } else {
            // Routing order: guide first, then the login screen when IS_LOGIN is false or unset;
            // only a logged-in user reaches the token check.
            if (showGuide) {
                this@StartActivity.startActivity(Intent(this, GuideActivity::class.java))
                this@StartActivity.finish()
            } else if (!SpUtils.getBoolean(PrefKeys.IS_LOGIN, false)) {
                this@StartActivity.startActivity(Intent(this, LoginActivity::class.java))
                this@StartActivity.finish()
            } else {
                checkTokenAndEnter()
            }

            // The retry button re-runs the token check only while the network is connected, so
            // taps while offline do nothing; it hides the no-network panel first (8 is View.GONE).
            this.findViewById<StateButton>(R.id.stb_retry).setOnClickListener(object : android.view.View.OnClickListener {
                override fun onClick(view: android.view.View) {
                    if (NetworkUtils.isConnected()) {
                        val layout = this@StartActivity.findViewById<LinearLayout>(R.id.ll_not_network)
                        layout.visibility = 8
                        this@StartActivity.checkTokenAndEnter()
                    }

                }
            })
        }

    }

    /**
     * Shows the loading window and progress bar, then either jumps to the maintenance screen or
     * checks the stored access token with the server.
     */
    fun checkTokenAndEnter() {
        WindowUtils.prepareLoadingWindow(this)
        val window = this.getWindow()
        window.decorView.background = this.resources.getDrawable(R.mipmap.back)
        val bar = this.findViewById<ProgressBar>(R.id.startProgressBar)
        bar.visibility = 0
        // The maintenance check fills the launch bundle and downTimePending before either jump.
        HomeActivity.Checker.startCheck(this.launchBundle)
        // A downTimePending of 1 opens DownTimeActvity instead of checking the token. It is reset to 0
        // first, so the next launch checks the token again.
        if (ApiClient.downTimePending == 1) {
            ApiClient.downTimePending = 0
            ActivityJumpUtils.startActivity(this, DownTimeActvity::class.java, this.launchBundle)
            ActivityStack.get().finishAll()
        } else {
            // The stored token is read when the chain is built and passed through concatMap to the
            // check call along with languageCode.
            Observable.just(SpUtils.getString(PrefKeys.ACCESS_TOKEN)).concatMap { s -> ApiClient.getInstance().apiService.getCheckToken(this.languageCode, s) }.compose(RxSchedulers.transformer(this)).subscribe(object : BaseObserver<ChackTokenModel>(compositeDisposable) {
                override fun onSubscribe(d: Disposable) {
                    // When offline at subscription time, the no-network panel is shown (0 is
                    // View.VISIBLE) so the retry button can start the check again.
                    if (!NetworkUtils.isConnected()) {
                        val layout = this@StartActivity.findViewById<LinearLayout>(R.id.ll_not_network)
                        layout.visibility = 0
                    }

                }

                override fun handleResult(data: ChackTokenModel) {
                    // A token close to expiry is renewed before entering the app
                    if (TimeUtils.timeSpan(TimeUtils.parse(data.exp), TimeUtils.now()) < 6) {
                        refreshToken()
                    } else {
                        // Each push call gets a fresh random sequence. Here the alias comes from
                        // the stored USER_ID, whereas refreshToken uses the id returned by the
                        // server.
                        val config = NotificationHelper.NotificationConfig()
                        val sequence = Random().nextInt()
                        config.action = 2
                        config.alias = SpUtils.getString(PrefKeys.USER_ID)
                        config.enabled = true
                        NotificationHelper.getInstance().handleAction(this@StartActivity.getApplicationContext(), sequence, config)
                        // Any login type other than local goes to MainActivity. Local users go to
                        // HomeActivity when a SAVE_URL_CACHE_VALUE entry exists, after it is
                        // parsed, and otherwise to SelectOrganizationActivity with the stored
                        // WEB_URL.
                        if (SpUtils.getString(PrefKeys.LOGIN_TYPE) != "local") {
                            ActivityJumpUtils.startActivity(this@StartActivity, MainActivity::class.java)
                        } else if (!TextUtils.isEmpty(SpUtils.getString(PrefKeys.SAVE_URL_CACHE_VALUE))) {
                            TelsaDexParser.parseTelsaDexInfo(SpUtils.getString(PrefKeys.SAVE_URL_CACHE_VALUE))
                            ActivityJumpUtils.startActivity(this@StartActivity, HomeActivity::class.java)
                        } else {
                            val bundle = Bundle()
                            bundle.putString("webUrl", SpUtils.getString(PrefKeys.WEB_URL))
                            ActivityJumpUtils.startActivity(this@StartActivity, SelectOrganizationActivity::class.java, bundle)
                        }

                        // Every branch finishes this activity, so back does not return to it.
                        this@StartActivity.finish()
                    }

                }

                override fun handleErrorMessage(message: String) {
                    refreshToken()
                }
            })
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the subscriptions held in compositeDisposable, the container given to each
        // observer here.
        compositeDisposable.clear()
        val bar = this.findViewById<ProgressBar>(R.id.startProgressBar)
        bar.visibility = 8
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Key code 4 is KEYCODE_BACK; back finishes the activity directly and reports the key as
        // handled.
        return if (keyCode == 4) {
            this.finish()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    override fun onResume() {
        super.onResume()
        // Known values are chinese, system or empty (follow the device), and english. Any other
        // value, or null, leaves both language fields unchanged.
        val moreLang = SpUtils.getString("morelang")
        if (moreLang != null) {
            when (moreLang) {
                "chinese" -> {
                    this.languageSetting = "zh_CN"
                    this.languageCode = "zh_CN"
                }
                // An empty setting follows the device language
                "system", "" -> {
                    this.languageSetting = "system"
                    val language = LanguageUtil.getLanguage(this)
                    // For example, a device language containing zh gives zh_CN, and fr gives en.
                    this.languageCode = if (language.contains("zh")) "zh_CN" else "en"
                }
                "english" -> {
                    this.languageSetting = "en"
                    this.languageCode = "en"
                }
            }
        }

    }

    /**
     * The parameters are filled inside concatMap, so both flags are read when the request is made.
     * On the third step, after a password grant has also failed, handleErrorMessage opens
     * LoginActivity and this method is not called again.
     */
    private fun refreshToken() {
        // Renews with the refresh token first; after a failure the stored credentials are used
        Observable.just(RefreshTokenParams()).concatMap { params ->
            if (needPasswordLogin) {
                passwordLoginInProgress = true
                params.put("grant_type", "password")
                // Local usernames take the form local:<account>, and enterprise ones
                // enterprise:<account>:<code>, for example enterprise:a1:c9.
                if (SpUtils.getString(PrefKeys.LOGIN_TYPE) == "local") {
                    params.put("password", SpUtils.getString(PrefKeys.PASSWORD))
                    params.put("username", "local:" + SpUtils.getString(PrefKeys.LOCAL_ACCOUNT))
                } else {
                    params.put("password", SpUtils.getString(PrefKeys.ENTERPRISE_PASSWORD))
                    params.put("username", "enterprise:" + SpUtils.getString(PrefKeys.ENTERPRISE_ACCOUNT) + ":" + SpUtils.getString(PrefKeys.ENTERPRISE_CODE))
                }
            } else {
                params.put("grant_type", "refresh_token")
                params.put("refresh_token", SpUtils.getString(PrefKeys.REFRESH_TOKEN))
            }

            ApiClient.getInstance().apiService.postOauthToken(this@StartActivity.languageCode, params)
        }.compose(RxSchedulers.transformer(this)).subscribe(object : BaseObserver<LoginModel>(compositeDisposable) {
            // On success the push alias is set from the returned user id, and a URL to
            // HOME_HOST_URL is built with the new tokens and user fields as query parameters.
            override fun handleResult(data: LoginModel) {
                val config = NotificationHelper.NotificationConfig()
                val sequence = Random().nextInt()
                config.action = 2
                config.alias = data.user_id
                config.enabled = true
                NotificationHelper.getInstance().handleAction(this@StartActivity.getApplicationContext(), sequence, config)
                val webUrl = SpannableStringBuilder()
                webUrl.append(ApiClient.HOME_HOST_URL)
                webUrl.append("?access_token=")
                webUrl.append(data.access_token)
                webUrl.append("&refresh_token=")
                webUrl.append(data.refresh_token)
                webUrl.append("&login_name=")
                // login_name and name are URL-encoded; the tokens, login type, user id and company
                // code are appended as returned. An empty name leaves &name= with no value.
                webUrl.append(Uri.encode(data.login_name))
                webUrl.append("&login_type=")
                webUrl.append(data.login_type)
                webUrl.append("&name=")
                if (!TextUtils.isEmpty(data.name)) {
                    webUrl.append(Uri.encode(data.name))
                }

                webUrl.append("&user_id=")
                webUrl.append(data.user_id)
                webUrl.append("&app_id=app_mpm_android")
                webUrl.append("&hideHeader=1")
                // languageSetting can be system here, unlike the language argument of the API
                // call.
                webUrl.append("&lang=" + languageSetting)
                // Non-local logins also get company_code, and the URL is stored as WEB_URL before
                // MainActivity opens.
                if (data.login_type != "local") {
                    webUrl.append("&company_code=")
                    webUrl.append(data.company_code)
                    SpUtils.put(PrefKeys.WEB_URL, webUrl.toString())
                    ActivityJumpUtils.startActivity(this@StartActivity, MainActivity::class.java)
                } else if (!TextUtils.isEmpty(SpUtils.getString(PrefKeys.SAVE_URL_CACHE_VALUE))) {
                    // A local login with a cached SAVE_URL_CACHE_VALUE stores the URL as HOME_URL,
                    // together with the new access token, before HomeActivity opens.
                    SpUtils.put(PrefKeys.HOME_URL, webUrl.toString())
                    SpUtils.put(PrefKeys.ACCESS_TOKEN, data.access_token)
                    ActivityJumpUtils.startActivity(this@StartActivity, HomeActivity::class.java)
                } else {
                    val bundle = Bundle()
                    val url = webUrl.toString()
                    val homeHost = ApiClient.HOME_HOST_URL
                    val orgHost = ApiClient.ORG_HOST_URL
                    // Case-sensitive replacement of every occurrence of the home host with the
                    // organization host. For example, with HOME_HOST_URL H and ORG_HOST_URL O,
                    // H?access_token=... becomes O?access_token=..., which is both stored and
                    // passed in the bundle.
                    val orgUrl = url.replace(homeHost, orgHost, false)
                    bundle.putString("webUrl", orgUrl)
                    SpUtils.put(PrefKeys.WEB_URL, orgUrl)
                    ActivityJumpUtils.startActivity(this@StartActivity, SelectOrganizationActivity::class.java, bundle)
                }

                this@StartActivity.finish()
            }

            // With passwordLoginInProgress set, the password grant failed too, so the flag is
            // cleared and the user must log in. Otherwise the refresh grant failed, and the method
            // retries with a password grant.
            override fun handleErrorMessage(message: String?) {
                if (passwordLoginInProgress) {
                    passwordLoginInProgress = false
                    ActivityJumpUtils.startActivity(this@StartActivity, LoginActivity::class.java)
                    this@StartActivity.finish()
                } else {
                    needPasswordLogin = true
                    refreshToken()
                }

            }
        })
    }

    fun handleLaunchUrls(dataString: String?, clickUrl: String?) {
        if (dataString != null && dataString.length > 0 && dataString.startsWith("mpmjfz")) {
            val query = dataString.replace("mpmjfz://?", "", true)
            ApiClient.openAppUrl = this.buildHomeUrl(ApiClient.wapUrl + "/#?" + query)
        } else if (clickUrl != null && clickUrl.length > 0 && clickUrl.startsWith("http") && this.isAppHost(clickUrl)) {
            val language = I18nUtils.toLocaleCode(this, SpUtils.getString("morelang"))
            val lang = if (language.contains("zh")) "zh_CN" else "en_US"
            ApiClient.openAppUrl = StringBuilder(clickUrl).append("&access_token=").append(SpUtils.getString(PrefKeys.ACCESS_TOKEN)).append("&user_id=").append(SpUtils.getString(PrefKeys.USER_ID)).append("&memberId=").append(SpUtils.getString(PrefKeys.MEMBER_ID)).append("&lang=").append(lang).append("&appOrgType=group_8").append("&mpmStyle=group_8").append("&closeWb=1").append("&hideHeader=1").toString()
        }

    }

    /**
     * Accepts only http or https URLs whose host equals, ignoring case, the host of wapUrl,
     * HOME_HOST_URL, ORG_HOST_URL or BASE_URL. A missing scheme or host gives false, and a null
     * configured URL parses to no host, so it never matches.
     */
    private fun isAppHost(url: String): Boolean {
        val uri = Uri.parse(url)
        val scheme = uri.scheme ?: return false
        if (!scheme.equals("http", true) && !scheme.equals("https", true)) {
            return false
        }
        val host = uri.host ?: return false
        return listOf<String?>(ApiClient.wapUrl, ApiClient.HOME_HOST_URL, ApiClient.ORG_HOST_URL, ApiClient.BASE_URL)
            .any { host.equals(Uri.parse(it ?: "").host, true) }
    }

    /**
     * Parses any cached SAVE_URL_CACHE_VALUE first, then appends stored session and member fields
     * with & separators, so url must already carry a query, as the /#? form from handleLaunchUrls
     * does.
     */
    fun buildHomeUrl(url: String?): String {
        if (!TextUtils.isEmpty(SpUtils.getString(PrefKeys.SAVE_URL_CACHE_VALUE))) {
            TelsaDexParser.parseTelsaDexInfo(SpUtils.getString(PrefKeys.SAVE_URL_CACHE_VALUE))
        }

        val homeUrl = SpannableStringBuilder()
        homeUrl.append(url)
        val accessToken = SpUtils.getString(PrefKeys.ACCESS_TOKEN)
        val refreshToken = SpUtils.getString(PrefKeys.REFRESH_TOKEN)
        homeUrl.append("&access_token=$accessToken")
        // The access token is sent twice, as access_token and as token.
        homeUrl.append("&token=$accessToken")
        homeUrl.append("&refresh_token=$refreshToken")
        homeUrl.append("&appOrgType=group_1")
        homeUrl.append("&apptype=mpm")
        // APP_TYPE 2 gives appTypeCode=2; any other value, including empty or missing, gives 1.
        if (SpUtils.getString(PrefKeys.APP_TYPE).equals("2")) {
            homeUrl.append("&appTypeCode=2")
        } else {
            homeUrl.append("&appTypeCode=1")
        }

        homeUrl.append("&memberId=" + SpUtils.getString(PrefKeys.MEMBER_ID))
        // Only the member name, organization name and unit names are URL-encoded; ids, tokens and
        // the account are appended as stored. The encoded member name is sent as both memberName
        // and name.
        val memberName = Uri.encode(SpUtils.getString(PrefKeys.MEMBER_NAME))
        homeUrl.append("&memberName=$memberName")
        homeUrl.append("&name=$memberName")
        homeUrl.append("&memberNo=" + SpUtils.getString(PrefKeys.MEMBER_NO))
        homeUrl.append("&orgId=" + SpUtils.getString(PrefKeys.ORG_ID))
        homeUrl.append("&userId=" + SpUtils.getString(PrefKeys.USER_ID))
        homeUrl.append("&login_name=" + SpUtils.getString(PrefKeys.LOCAL_ACCOUNT))
        val orgName = Uri.encode(SpUtils.getString(PrefKeys.ORG_NAME))
        val unitIds = SpUtils.getString(PrefKeys.UNIT_IDS)
        val unitNames = Uri.encode(SpUtils.getString(PrefKeys.UNIT_NAMES))
        homeUrl.append("&orgName=$orgName")
        homeUrl.append("&unitIds=$unitIds")
        homeUrl.append("&unitNames=$unitNames")
        return homeUrl.toString()
    }
}
