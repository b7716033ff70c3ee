/*
 * Runs password login for two account kinds, local (phone number or account name) and enterprise,
 * and sends the user on to an organization page or the main screen. Clicking login turns the form
 * into a prefixed username and calls isOneLogin, which posts it to a pre-check endpoint; only
 * result code 200 goes on to login(). login() requests an OAuth token with the password grant,
 * saves tokens and account data through SpUtils, and builds a URL for the next screen. The fields
 * account, password, languageCode, languageSetting and areaCode are shared state: click handlers,
 * onResume and EventBus subscribers write them, and the request lambdas read them when the request
 * is subscribed. Country codes fetched from the server fill three parallel lists, which feed the
 * country picker and the phone-length check.
 */
package com.meltatec.CPC.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ClickableSpan
import android.view.KeyEvent
import android.view.View

import cn.jpush.android.api.JPushInterface

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.meltatec.CPC.MainActivity
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.model.CountryCodeModel
import com.meltatec.CPC.model.IsLoginModel
import com.meltatec.CPC.model.LoginModel
import com.meltatec.CPC.model.QQUserInfoModel
import com.meltatec.CPC.model.WebModel
import com.meltatec.CPC.model.WeiXinTokenModel
import com.meltatec.CPC.networks.HashMapNull
import com.meltatec.CPC.utlis.NetworkUtils
import com.tencent.connect.UserInfo
import com.tencent.tauth.IUiListener
import com.tencent.tauth.Tencent
import com.tencent.tauth.UiError

import app.holder.IntHolder
import app.api.ApiClient
import app.api.RxSchedulers
import app.push.NotificationHelper
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.ActivityStack
import app.bootstrap.EditTextWatcher
import app.bootstrap.GsonUtils
import app.bootstrap.LanguageUtil
import app.bootstrap.AppStarter
import app.bootstrap.RegexUtils
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils

import io.reactivex.Observable
import io.reactivex.functions.Function

import java.util.Random

import kotlin.system.exitProcess

import kotlinx.android.synthetic.main.activity_login3.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : BaseActivity(), View.OnClickListener {
    /**
     * Visibility state of the password field right now; the two per-mode flags below hold the
     * state that each form gets back when the user switches between local and enterprise login.
     */
    var passwordVisible = false
    /**
     * Time of the last back press that showed the exit toast; onKeyDown exits only if the next
     * press comes within 2000 ms of it.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Set from the incoming intent in onNewIntent; loginWithWeChat reads it with !!, so it must be
     * non-null before that request is subscribed.
     */
    private var weiXinTokenModel: WeiXinTokenModel? = null
    /**
     * Read by loginWithTencent and onTokenJson; as a lateinit property it must be assigned before
     * either of them runs.
     */
    private lateinit var mTencent: Tencent
    private lateinit var loginListener: IUiListener
    private var passwordVisibleAccount = false
    private var passwordVisibleEnterprise = false
    /**
     * When 0, the user field counts as a phone number: it shows phone icons and the username
     * becomes "local:<number>:<area code>". Any other value uses account icons and
     * "local:<account>" with no area code.
     */
    var countryIndex = 0
    /**
     * Rebuilt from the form on each login click, or from web params in onLoginMainThread. login()
     * may also replace it with stored credentials. The request functions read it when the request
     * is subscribed, not when it is built.
     */
    var account = ""
    var password = ""
    /**
     * languageSetting may be "system" and goes into page URLs as lang. languageCode is always a
     * concrete "en" or "zh_CN" and goes with the login and token requests. onResume sets both only
     * when the stored "morelang" value is one of the four it recognises.
     */
    var languageSetting = ""
    var languageCode = ""
    /**
     * Only onLoginMainThread assigns this; the bind-phone and first-login URLs in isOneLogin
     * append it.
     */
    var areaCode = ""
    /**
     * Passed to HomeActivity.Checker.startCheck and then to DownTimeActvity, so the check can
     * leave its data in it for that screen.
     */
    private val bundle = Bundle()
    private var isFirstRun = true
    /**
     * Parallel lists filled in step by loadCountryCodes, so one index refers to the same country
     * in all three. countryPhoneLenSum is indexed by the country position saved under
     * MOBILE_CODE_COUNTRY.
     */
    val countryCodes = ArrayList<String>()
    val countryNames = ArrayList<String>()
    val countryPhoneLenSum = ArrayList<Int>()

    /**
     * The first-run flag defaults to true when nothing is stored, so on a fresh install
     * initListeners skips the country-code request.
     */
    override fun initData() {
        isFirstRun = SpUtils.getBoolean(PrefKeys.IS_FIRST_RUN, true)
        loginListener =
            object : JsonLoginListener() {
                override fun onTokenJson(`object`: JSONObject) {
                    this@LoginActivity.onTokenJson(`object`)
                    // The order matters: onTokenJson must put the token and open id on mTencent
                    // before loginWithTencent reads mTencent.qqToken.
                    loginWithTencent()
                }
            }
    }

    override fun initListeners() {
        // The subscribers below are sticky, so the last IntHolder or WebModel posted before this
        // call is delivered as soon as registration happens.
        EventBus.getDefault().register(this)
        stb_login.setOnClickListener(this)
        iv_password_yes.setOnClickListener(this)
        tv_forget_password.setOnClickListener(this)
        iv_remove_phone.setOnClickListener(this)
        tv_enterprise_add.setOnClickListener(this)
        tv_login_agree_select.setOnClickListener(this)
        tv_account_switch.setOnClickListener(this)
        // Adds to the base watcher's afterTextChanged by swapping the leading icon: phone icons
        // when countryIndex is 0, account icons otherwise, and the active variant only while the
        // field holds text.
        iv_user.addTextChangedListener(object : EditTextWatcher(iv_user, 3, iv_remove_phone) {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                if (countryIndex == 0) {
                    if (iv_user.text.toString() != "" && iv_user.text != null) {
                        val drableleft = resources.getDrawable(R.drawable.ic_phonenumber_ac)
                        drableleft.setBounds(0, 0, drableleft.minimumWidth, drableleft.minimumHeight)
                        et_start_pic.setImageDrawable(drableleft)
                    } else {
                        val drableleft = resources.getDrawable(R.drawable.ic_phonenumber_de)
                        drableleft.setBounds(0, 0, drableleft.minimumWidth, drableleft.minimumHeight)
                        et_start_pic.setImageDrawable(drableleft)
                    }
                } else if (iv_user.text.toString() != "" && iv_user.text != null) {
                    val drableleft = resources.getDrawable(R.drawable.ic_logn_account_selected)
                    drableleft.setBounds(0, 0, drableleft.minimumWidth, drableleft.minimumHeight)
                    et_start_pic.setImageDrawable(drableleft)
                } else {
                    val drableleft = resources.getDrawable(R.drawable.ic_logn_account_default)
                    drableleft.setBounds(0, 0, drableleft.minimumWidth, drableleft.minimumHeight)
                    et_start_pic.setImageDrawable(drableleft)
                }
            }

            // Turns the login button on, with the primary color, only when both the user and
            // password fields are non-empty. The password watcher repeats this check so that an
            // edit in either field re-evaluates the button.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (iv_user.text.toString() != "" && et_password.text.toString() != "") {
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.isEnabled = true
                } else {
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.isEnabled = false
                }
            }
        })

        et_password.addTextChangedListener(object : EditTextWatcher(et_password, 1) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (iv_user.text.toString() != "" && et_password.text.toString() != "") {
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.isEnabled = true
                } else {
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.isEnabled = false
                }
            }
        })
        // Uses only the base watcher's behaviour; it has no effect on whether the login button is
        // enabled.
        et_login_enterprise_code.addTextChangedListener(object : EditTextWatcher(et_login_enterprise_code, 2) {})

        tv_login_agree.text = buildAgreementText()
        // The ClickableSpans built by buildAgreementText receive taps only while the TextView uses
        // LinkMovementMethod.
        tv_login_agree.movementMethod = LinkMovementMethod.getInstance()

        more_language.setOnClickListener(this)
        tv_chang_login.setOnClickListener(this)
        select_pic.setOnClickListener(this)
        select_phone_number.setOnClickListener(this)
        // Chooses the logo from the stored language preference. An empty value and "system" both
        // follow the device language, and a code containing "zh" picks the Chinese logo. Any other
        // stored value keeps the logo from the layout.
        when (SpUtils.getString("morelang")) {
            "english" -> iv_logo.setImageResource(R.drawable.im_logoslogan)
            "chinese" -> iv_logo.setImageResource(R.drawable.logo_slogan)
            "" -> {
                val s = LanguageUtil.getLanguage(this)
                if (s.contains("zh")) {
                    iv_logo.setImageResource(R.drawable.logo_slogan)
                } else {
                    iv_logo.setImageResource(R.drawable.im_logoslogan)
                }
            }
            "system" -> {
                val s = LanguageUtil.getLanguage(this)
                if (s.contains("zh")) {
                    iv_logo.setImageResource(R.drawable.logo_slogan)
                } else {
                    iv_logo.setImageResource(R.drawable.im_logoslogan)
                }
            }
        }
        // A SIM registered in "MY" presets the area code to +60 in the preferences and in the
        // label. onResume reads MOBILE_AREA_CODE back into the label, so the stored value is the
        // one that lasts.
        val code = getSimCountry(this)
        if (code == "MY") {
            SpUtils.put(PrefKeys.MOBILE_AREA_CODE, "+60")
            select_phone_number.text = resources.getString(R.string.sixzone)
        }

        // A loginFrom of "login" starts an automatic login. If the check sets downTimePending to
        // 1, the flag is cleared, the downtime screen opens and every activity in the stack is
        // finished. Otherwise login() swaps in the stored credentials.
        if (ApiClient.loginFrom == "login") {
            HomeActivity.Checker.startCheck(bundle)
            if (ApiClient.downTimePending == 1) {
                ApiClient.downTimePending = 0
                ActivityJumpUtils.startActivity(this, DownTimeActvity::class.java, bundle)
                ActivityStack.get().finishAll()
            } else {
                login()
            }
        }

        if (!isFirstRun) {
            loadCountryCodes()
        }
    }

    /**
     * Fetches the country list while ApiClient.authMode is 2. Both the result path and the error
     * path reset it to 0, so the mode applies only to this request. Each country is appended to
     * the three lists, and nothing is cleared first.
     */
    fun loadCountryCodes() {

        if (NetworkUtils.isConnected()) {
            ApiClient.authMode = 2
            Observable.just(HashMapNull())
                .concatMap(CryptCodeMapper)
                .compose(RxSchedulers.transformer(this))
                .subscribe(object : BaseObserver<String>(compositeDisposable) {
                    override fun handleResult(t: String) {
                        parseCountryCodes(t)
                    }

                    @SuppressLint("SetTextI18n")
                    fun parseCountryCodes(s: String) {
                        ApiClient.authMode = 0
                        try {
                            // The body must carry the string code "200", then a resultData object
                            // whose "list" field is a JSON array. Any other code is shown as a
                            // toast, and a JSONException is only printed.
                            if (GsonUtils.toJsonObject(s).getString("code") == "200") {
                                val gson = Gson()
                                val resultData = GsonUtils.toJsonObject(s).getString("resultData")
                                val jsonParser = JsonParser()
                                val element = jsonParser.parse(GsonUtils.toJsonObject(resultData).getString("list"))
                                val elementArray = element.asJsonArray
                                for (bean in elementArray) {
                                    val countryCodeModel = gson.fromJson(bean, CountryCodeModel::class.java)
                                    countryCodes.add(countryCodeModel.countryCode)
                                    countryNames.add(countryCodeModel.countryName)
                                    countryPhoneLenSum.add(countryCodeModel.phoneLength)
                                }
                            } else {
                                ToastUtils.show(GsonUtils.toJsonObject(s).getString("code"))
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }

                    }

                    override fun handleErrorMessage(s: String) {
                        ApiClient.authMode = 0
                        ToastUtils.show(s)
                    }
                })
        } else {
            // With no connection there is no request, and the lists keep whatever they already
            // hold.
            ToastUtils.show(resources.getString(R.string.string_country_code))
        }

    }


    /**
     * A single shared mapper that ignores the map it is given and returns the raw GET response
     * body of CRY_CODE_URL as a string.
     */
    object CryptCodeMapper : Function<HashMapNull, Observable<String>> {
        override fun apply(hashMapNull: HashMapNull): Observable<String> {
            return ApiClient.getInstance().apiService
                .getString(ApiClient.CRY_CODE_URL)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only these two request codes are passed to the Tencent SDK with loginListener. Every
        // result, including these, still reaches super.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // The picker receives the country codes and names as they stand; before
            // loadCountryCodes has succeeded both lists are empty.
            R.id.select_pic, R.id.select_phone_number -> {
                val bundle = Bundle()
                val intent = Intent(this, MobileNumberSelectionActivity::class.java)
                bundle.putStringArrayList("countryCodeSum", countryCodes)
                bundle.putStringArrayList("countryNameSum", countryNames)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            R.id.more_language -> ActivityJumpUtils.startActivity(this, MoreLanguageActivity::class.java)
            // Switches the password field between plain and masked text. The new state is also
            // saved for whichever form is showing, judged by whether the enterprise code field is
            // visible.
            R.id.iv_password_yes -> {
                if (!passwordVisible) {
                    passwordVisible = true
                    iv_password_yes.isSelected = true
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    if (et_login_enterprise_code.isShown) {
                        passwordVisibleEnterprise = true
                    } else {
                        passwordVisibleAccount = true
                    }

                } else {
                    passwordVisible = false
                    iv_password_yes.isSelected = false
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                    if (et_login_enterprise_code.isShown) {
                        passwordVisibleEnterprise = false
                    } else {
                        passwordVisibleAccount = false
                    }
                }
                // Changing the transformation method moves the cursor, so it is put back at the
                // end of the text.
                et_password.setSelection(et_password.text.toString().length)
            }
            R.id.iv_remove_phone -> {
                iv_user.setText("")
                iv_remove_phone.visibility = View.GONE
            }
            // The checks run in this order: agreement accepted, both fields filled (otherwise
            // tv_error is shown), phone length, then the prefixed username is built and isOneLogin
            // is called.
            R.id.stb_login -> {
                if (!tv_login_agree_select.isSelected) {
                    ToastUtils.show("请阅读并同意相关协议")
                    return
                }
                account = iv_user.text.toString()
                password = et_password.text.toString()
                if (StringUtils.isEmpty(account) || StringUtils.isEmpty(password)) {
                    tv_error.visibility = View.VISIBLE
                    return
                }
                // The length limit applies only to input that RegexUtils accepts as a mobile
                // number, and only after the country list has loaded. For example, a limit of 11
                // rejects a 12-digit number with a toast and no request is sent.
                if (RegexUtils.isMobileNumber(account) && countryPhoneLenSum.size > 0) {
                    val photoLength = account.length
                    val limitLeight = countryPhoneLenSum.get(SpUtils.getInt(PrefKeys.MOBILE_CODE_COUNTRY, 0))
                    if (photoLength > limitLeight) {
                        ToastUtils.show(resources.getString(R.string.string_photo_number_login))
                        return
                    }
                }
                if (et_login_enterprise_code.isShown) {
                    val enterpriseCode = et_login_enterprise_code.text.toString()
                    // account is rewritten before the enterprise code is checked. This does no
                    // harm because the next click rebuilds it from the text field.
                    account = "enterprise:$enterpriseCode:$account"
                    if (StringUtils.isEmpty(enterpriseCode)) {
                        ToastUtils.show("请输入企业代码")
                        return
                    }
                } else {
                    if (countryIndex == 0) {
                        if (select_phone_number.text == null || select_phone_number.text == "") {
                            account = "local:$account:86"
                        } else {
                            // The leading character of the area-code label is dropped: a label of
                            // "+60" and the number 0123 give "local:0123:60". An empty label falls
                            // back to 86.
                            account =
                                "local:" + account + ":" + select_phone_number.text.subSequence(1, select_phone_number.text.length)
                                    .toString()
                        }
                    } else {
                        account = "local:" + account
                    }
                }
                isOneLogin()


            }
            R.id.tv_forget_password -> ActivityJumpUtils.startActivity(this, ResetPasswordActivity::class.java)
            R.id.tv_chang_login, R.id.tv_enterprise_add -> ActivityJumpUtils.startActivity(this, RegisterActivity::class.java)
            // Switches between the enterprise and local forms. The code field and its divider are
            // shown or hidden, and the user and password fields are cleared only when no account
            // is stored for the form being shown. The password visibility saved for that form is
            // applied again.
            R.id.tv_account_switch -> if (et_login_enterprise_code.isShown) {
                et_login_enterprise_code.visibility = View.GONE
                view5.visibility = View.GONE
                if (StringUtils.isEmpty(SpUtils.getString(PrefKeys.LOCAL_ACCOUNT))) {
                    iv_user.setText("")
                    et_password.setText("")
                }
                tv_account_switch.text = resources.getString(R.string.user_firm_account_switch)
                tv_forget_password.visibility = View.VISIBLE
                tv_enterprise_add.visibility = View.VISIBLE
                if (passwordVisibleAccount) {
                    iv_password_yes.isSelected = true
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    iv_password_yes.isSelected = false
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                }
            } else {
                et_login_enterprise_code.visibility = View.VISIBLE
                view5.visibility = View.VISIBLE
                if (StringUtils.isEmpty(SpUtils.getString(PrefKeys.ENTERPRISE_ACCOUNT))) {
                    iv_user.setText("")
                    et_password.setText("")
                }
                tv_account_switch.text = resources.getString(R.string.user_account_switch)
                tv_forget_password.visibility = View.GONE
                tv_enterprise_add.visibility = View.GONE
                if (passwordVisibleEnterprise) {
                    iv_password_yes.isSelected = true
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    iv_password_yes.isSelected = false
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance()
                }
            }
            // Toggles the agreement mark; the login click refuses to proceed until it is selected.
            R.id.tv_login_agree_select -> tv_login_agree_select.isSelected = !tv_login_agree_select.isSelected
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters only when registered, so onDestroy also works if initListeners never ran.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * A value of 200 clears both input fields and the stored local login flag, account and
     * password. Any other value is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onEventMainThread(messageEvent: IntHolder) {
        val message = messageEvent.value
        if (message == 200) {
            iv_user.setText("")
            et_password.setText("")
            SpUtils.put(PrefKeys.LOCAL_LOGGED_IN, false)
            SpUtils.put(PrefKeys.LOCAL_ACCOUNT, "")
            SpUtils.put(PrefKeys.PASSWORD, "")
        }
    }

    /**
     * Two back presses within 2000 ms finish every activity and end the process. For example,
     * presses at 10000 and 11500 ms (1500 apart) exit, while a second press at 12100 ms (2100
     * apart) only shows the toast again and resets the timer. The first press is consumed by
     * returning true.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastBackPressTime <= 2000) {
                ActivityStack.get().finishAll()
                exitProcess(0)
            } else {
                val template = StringUtils.getString(R.string.press_again_to_exit)
                val message = String.format(template, StringUtils.getString(R.string.app_name))
                ToastUtils.show(message)
                lastBackPressTime = currentTime
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Builds the login from parameters posted by a web page. An empty companyCode gives
     * "local:<username>", otherwise "enterprise:<code>:<username>". The username must already
     * carry any area-code part.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    fun onLoginMainThread(webModel: WebModel) {
        val params = webModel.params
        account = if (TextUtils.isEmpty(params.companyCode)) {
            "local:" + params.username
        } else {
            "enterprise:" + params.companyCode + ":" + params.username
        }
        password = params.password
        // Keeps the text before the first colon, or the whole username if it has none. For
        // example, "60:0123" gives "60".
        areaCode = params.username.substringBefore(":")
        isOneLogin()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later getIntent calls see this one, then reads the
        // token model from it for the user-info request.
        setIntent(intent)
        weiXinTokenModel = intent?.getParcelableExtra("weiXinTokenModel")
        loginWithWeChat()
    }

    /**
     * Runs on every return to this screen, so a choice made in the country picker or the language
     * screen shows up here. The area label defaults to "+86" when nothing is stored.
     */
    override fun onResume() {
        super.onResume()
        select_phone_number.text = SpUtils.getString(PrefKeys.MOBILE_AREA_CODE, "+86")
        when (SpUtils.getString("morelang")) {
            "english" -> {
                languageSetting = "en"
                languageCode = "en"
            }
            "chinese" -> {
                languageSetting = "zh_CN"
                languageCode = "zh_CN"
            }
            "" -> {
                languageSetting = "system"
                val s = LanguageUtil.getLanguage(this)
                languageCode = if (!s.contains("zh")) {
                    "en"
                } else {
                    "zh_CN"
                }
            }
            "system" -> {
                languageSetting = "system"
                val s = LanguageUtil.getLanguage(this)
                languageCode = if (!s.contains("zh")) {
                    "en"
                } else {
                    "zh_CN"
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_login3
    }

    /**
     * Makes two parts of the agreement sentence clickable. Each opens WebViewActivity on a page
     * under ApiClient.ucUrl, drawn in red with no underline. The pages are always requested with
     * lang=zh_CN.
     */
    fun buildAgreementText(): SpannableString {
        val string = SpannableString(resources.getString(R.string.login_agree))
        val userAgreement = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                val webUrl =
                    "${ApiClient.ucUrl}/agreement.html?source=CPCMobile&hideHeader=1&lang=zh_CN"
                bundle.putString("webUrl", webUrl)
                ActivityJumpUtils.startActivity(this@LoginActivity, WebViewActivity::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.redText_color)
                ds.isUnderlineText = false
            }
        }
        val privacyPolicy = object : ClickableSpan() {
            override fun onClick(widget: View) {
                val bundle = Bundle()
                val webUrl =
                    "${ApiClient.ucUrl}/privacyPolicy.html?source=CPCMobile&hideHeader=1&lang=zh_CN"
                bundle.putString("webUrl", webUrl)
                ActivityJumpUtils.startActivity(this@LoginActivity, WebViewActivity::class.java, bundle)
            }

            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.redText_color)
                ds.isUnderlineText = false
            }
        }
        // English is chosen when the preference is "english", or when it is empty or "system" and
        // the device language has no "zh". Every other value uses the Chinese offsets.
        val isEnglish = when (SpUtils.getString("morelang")) {
            "english" -> true
            "" -> LanguageUtil.getLanguage(this).contains("zh").not()
            "system" -> LanguageUtil.getLanguage(this).contains("zh").not()
            else -> false
        }
        // The link offsets inside the agreement text differ between the English and Chinese texts
        val end1: Int
        val end2: Int
        val start2: Int
        if (isEnglish) {
            end1 = 30
            end2 = 27
            start2 = 8
        } else {
            end1 = 14
            end2 = 13
            start2 = 7
        }


        // The chosen offsets are used only when the text is longer than end2; otherwise the
        // Chinese offsets apply. For example, English text of length 60 gets the user-agreement
        // span over [8,27) and the privacy span over [30,60).
        if (resources.getString(R.string.login_agree).length > end2) {
            string.setSpan(userAgreement, start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            string.setSpan(privacyPolicy, end1, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            string.setSpan(userAgreement, 7, 13, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            string.setSpan(privacyPolicy, 14, string.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        return string
    }

    /**
     * Requests the user profile with the token held by mTencent and hands the reply to a
     * QqLoginListener.
     */
    fun loginWithTencent() {
        val qqToken = mTencent.qqToken
        val listener: IUiListener = QqLoginListener()
        UserInfo(this, qqToken).getUserInfo(listener)
    }

    /**
     * Parses the reply's string form into a QQUserInfoModel with Gson; cancel and error callbacks
     * take no action.
     */
    class QqLoginListener : IUiListener {
        override fun onComplete(o: Any?) {
            val type = object : TypeToken<QQUserInfoModel>() {}.type
            val model = GsonUtils.fromJson(o.toString(), type) as QQUserInfoModel
        }

        override fun onCancel() {}

        override fun onError(e: UiError?) {}
    }

    /**
     * Sends the stored access token and open id as query parameters to the WeChat user-info
     * endpoint. weiXinTokenModel is read inside the request function, so its value at subscription
     * time is the one used.
     */
    fun loginWithWeChat() {
        val params = HashMapNull()
        Observable.just(params)
            .concatMap(object : Function<HashMapNull, Observable<String>> {
                override fun apply(hashMapNull: HashMapNull): Observable<String> {
                    hashMapNull.put("access_token", weiXinTokenModel!!.getAccess_token())
                    hashMapNull.put("openid", weiXinTokenModel!!.getOpenid())
                    return ApiClient.getInstance().apiService
                        .getTestMap(
                            "https://api.weixin.qq.com/sns/userinfo",
                            hashMapNull
                        )
                }
            })
            .compose(RxSchedulers.transformer(this))
            .subscribe(object : BaseObserver<String>(compositeDisposable) {

                override fun handleResult(t: String) {
                    parseUserInfo(t)
                }

                override fun handleErrorMessage(s: String) {

                }

                fun parseUserInfo(t: String) {

                }

            })
    }

    /**
     * Runs the same downtime check as initListeners. Without downtime it posts the username and
     * password to the pre-check endpoint and acts on the returned code. Code 0 does nothing, 1 and
     * 2 show a credentials toast unless tv_error is already visible, 3 and 4 report the software
     * as disabled or expired, 11 and 12 open web pages, and 200 goes on to login(). Codes not
     * listed are ignored.
     */
    fun isOneLogin() {
        HomeActivity.Checker.startCheck(bundle)
        if (ApiClient.downTimePending == 1) {
            ApiClient.downTimePending = 0
            ActivityStack.get().finishAll()
            ActivityJumpUtils.startActivity(this, DownTimeActvity::class.java, bundle)
        } else {
            Observable.just(object : HashMapNull() {}).concatMap(object : Function<HashMapNull, Observable<BaseModels<IsLoginModel>>> {
                override fun apply(hashMapNull: HashMapNull): Observable<BaseModels<IsLoginModel>> {
                    hashMapNull["password"] = password
                    hashMapNull["username"] = account
                    return ApiClient.getInstance().apiService.postLogin(
                        languageCode,
                        hashMapNull
                    )
                }
            }).compose(RxSchedulers.transformer(this))
                .subscribe(object : BaseObserver<BaseModels<IsLoginModel>>(compositeDisposable) {
                    override fun handleResult(baseModels: BaseModels<IsLoginModel>) {
                        when (baseModels.code) {
                            0 -> {
                            }
                            1, 2 -> if (!tv_error.isShown) {
                                ToastUtils.show(resources.getString(R.string.login_user_password_error))
                            }
                            3 -> ToastUtils.show(R.string.software_is_disabled)
                            4 -> ToastUtils.show(R.string.software_has_expired)
                            11 -> {
                                // Builds the bind-phone page URL from the user-center address and
                                // user id in the response, together with the current language
                                // setting and areaCode.
                                val bindPhoneUrl = SpannableStringBuilder(ApiClient.bindPhoneUrl)
                                val bindPhoneData = baseModels.datas
                                bindPhoneUrl.append("?belongto=")
                                    .append(if (bindPhoneData == null) null else bindPhoneData.usercenterUrl)
                                    .append("&userId=")
                                    .append(if (bindPhoneData == null) null else bindPhoneData.id)
                                    .append("&source=mpmMobile")
                                    .append("&lang=$languageSetting")
                                    .append("&areaCode=$areaCode")
                                val bundle = Bundle()
                                bundle.putString("webUrl", bindPhoneUrl.toString())
                                ActivityJumpUtils.startActivity(this@LoginActivity, WebViewActivity::class.java, bundle)
                            }
                            12 -> {
                                val webFirstLoginUrl =
                                    SpannableStringBuilder(ApiClient.firstLoginUrl)
                                val firstLoginData = baseModels.datas
                                webFirstLoginUrl.append("?belongto=")
                                    .append(if (firstLoginData == null) null else firstLoginData.usercenterUrl)
                                    .append("&phone=")
                                    .append(if (firstLoginData == null) null else firstLoginData.mobile)
                                    .append("&source=mpmMobile")
                                    .append("&lang=$languageSetting")
                                    .append("&areaCode=$areaCode")
                                val bundle = Bundle()
                                bundle.putString("webUrl", webFirstLoginUrl.toString())
                                ActivityJumpUtils.startActivity(this@LoginActivity, WebViewActivity::class.java, bundle)
                            }
                            200 -> login()
                        }
                    }

                    override fun handleErrorMessage(s: String) {
                        ToastUtils.show(s)
                    }
                })
        }
    }

    /**
     * Exchanges account and password for OAuth tokens. When loginFrom is "login" and a stored
     * "name" exists, the stored name and "passw" replace the form values, and loginFrom is cleared
     * so this happens only once.
     */
    fun login() {
        if (ApiClient.loginFrom == "login" && SpUtils.getString("name") != "") {
            account = SpUtils.getString("name")
            password = SpUtils.getString("passw")
            ApiClient.loginFrom = ""
        }
        var admin = ""
        if (account.contains("local:")) {
            // Drops the six-character "local:" prefix, so "local:0123:60" sends admin "0123:60".
            // Enterprise usernames send an empty admin.
            admin = account.substring(6)
        }
        loginProgressBar.visibility = View.VISIBLE
        Observable.just(object : HashMapNull() {})
                .concatMap(object : Function<HashMapNull, Observable<LoginModel>> {
                    override fun apply(hashMapNull: HashMapNull): Observable<LoginModel> {
                        hashMapNull.put("grant_type", "password")
                        hashMapNull.put("password", password)
                        hashMapNull.put("username", account)
                        hashMapNull.put("admin", admin)
                        return ApiClient.getInstance().apiService.postOauthToken(languageCode, hashMapNull)
                    }
                })
                .compose(RxSchedulers.transformer(this))
                .subscribe(object : BaseObserver<LoginModel>(compositeDisposable) {
                    // The progress bar shown above is hidden here after the request completes, and
                    // on the error path in handleErrorMessage.
                    override fun onComplete() {
                        loginProgressBar.visibility = View.GONE
                    }

                    override fun handleResult(loginModel: LoginModel) {
                        // On success the SDKs start, push is resumed if stopped, and the user id
                        // is registered as the push alias with a random request code and action 2.
                        AppStarter.initAllSdks(this@LoginActivity)
                        if (JPushInterface.isPushStopped(this@LoginActivity)) {
                            JPushInterface.resumePush(this@LoginActivity)
                        }
                        val config = NotificationHelper.NotificationConfig()
                        val random = Random()
                        val requestCode = random.nextInt()
                        config.action = 2
                        config.alias = loginModel.user_id
                        config.enabled = true
                        NotificationHelper.getInstance().handleAction(applicationContext, requestCode, config)
                        SpUtils.put(PrefKeys.IS_LOGIN, true)
                        // The logged-in flag follows whichever form is visible, while the stored
                        // account keys below follow the login_type the server returns.
                        if (et_login_enterprise_code.isShown) {
                            SpUtils.put(PrefKeys.ENTERPRISE_LOGGED_IN, true)
                        } else {
                            SpUtils.put(PrefKeys.LOCAL_LOGGED_IN, true)
                        }
                        if (loginModel.login_type == "local") {
                            SpUtils.put(PrefKeys.LOCAL_ACCOUNT, loginModel.login_name)
                            SpUtils.put(PrefKeys.PASSWORD, password)
                        } else if (loginModel.login_type == "enterprise") {
                            SpUtils.put(PrefKeys.ENTERPRISE_ACCOUNT, loginModel.login_name)
                            SpUtils.put(PrefKeys.ENTERPRISE_CODE, et_login_enterprise_code.text.toString())
                            SpUtils.put(PrefKeys.ENTERPRISE_PASSWORD, password)
                        }
                        SpUtils.put(PrefKeys.USER_ID, loginModel.user_id)
                        SpUtils.put(PrefKeys.LOGIN_TYPE, loginModel.login_type)
                        SpUtils.put(PrefKeys.ACCESS_TOKEN, loginModel.access_token)
                        SpUtils.put(PrefKeys.REFRESH_TOKEN, loginModel.refresh_token)

                        // The organization-page URL carries both tokens, the URL-encoded login
                        // name and display name, the user id and the language setting. A missing
                        // name leaves "&name=" empty.
                        val sb = SpannableStringBuilder()
                        sb.append(ApiClient.chooseOrgUrl)
                        sb.append("?access_token=")
                        sb.append(loginModel.access_token)
                        sb.append("&refresh_token=")
                        sb.append(loginModel.refresh_token)
                        sb.append("&login_name=")
                        sb.append(Uri.encode(loginModel.login_name))
                        sb.append("&login_type=")
                        sb.append(loginModel.login_type)
                        sb.append("&name=")
                        if (!TextUtils.isEmpty(loginModel.name)) {
                            sb.append(Uri.encode(loginModel.name))
                        }
                        sb.append("&user_id=")
                        sb.append(loginModel.user_id)
                        sb.append("&app_id=app_mpm_android")
                        sb.append("&hideHeader=1")
                        sb.append("&lang=$languageSetting")
                        // Enterprise logins add company_code and go straight to MainActivity.
                        // Local logins go to SelectOrganizationActivity with the URL. Both paths
                        // save the URL under WEB_URL and finish this screen.
                        if (loginModel.login_type != "local") {
                            sb.append("&company_code=")
                            sb.append(loginModel.company_code)
                            SpUtils.put(PrefKeys.WEB_URL, sb.toString())
                            openActivity(this@LoginActivity, MainActivity::class.java)
                            this@LoginActivity.finish()
                        } else {
                            val bundle = Bundle()
                            bundle.putString("webUrl", sb.toString())
                            SpUtils.put(PrefKeys.WEB_URL, sb.toString())
                            ActivityJumpUtils.startActivity(this@LoginActivity, SelectOrganizationActivity::class.java, bundle)
                            this@LoginActivity.finish()
                        }
                    }

                    // Clears both logged-in flags, then reads the "error" field of the body as
                    // JSON. Known error values map to toasts, and any other value shows nothing.
                    // Wrong credentials set tv_error visible, so repeated failures show that toast
                    // only once.
                    override fun handleErrorMessage(s: String) {
                        loginProgressBar.visibility = View.GONE
                        SpUtils.put(PrefKeys.LOCAL_LOGGED_IN, false)
                        SpUtils.put(PrefKeys.ENTERPRISE_LOGGED_IN, false)
                        when (GsonUtils.toJsonObject(s).getString("error")) {
                            "user_not_found", "invalid_grant" -> if (!tv_error.isShown) {
                                ToastUtils.show(R.string.login_user_password_error)
                                tv_error.visibility = View.VISIBLE
                            }
                            "company_not_found" -> ToastUtils.show(R.string.enterprise_code_error)
                            "company_expired" -> ToastUtils.show(R.string.software_has_expired)
                            "company_unavailable" -> ToastUtils.show(R.string.software_is_disabled)
                        }
                    }
                })
    }

    fun getSimCountry(context: Context): String {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCountryIso = telephonyManager.simCountryIso
        // The SIM's ISO country code is returned uppercased, so "my" becomes "MY" and matches the
        // check in initListeners.
        return simCountryIso.toUpperCase()
    }

    /**
     * Casts each completed result to JSONObject and forwards it to onTokenJson, which initData
     * overrides. A null result throws at the !! cast.
     */
    open inner class JsonLoginListener : IUiListener {

        override fun onComplete(o: Any?) {
            onTokenJson((o as JSONObject?)!!)
        }

        override fun onCancel() {
        }

        override fun onError(e: UiError) {

        }

        open fun onTokenJson(`object`: JSONObject) {

        }
    }

    /**
     * Stores the token and open id on mTencent only when access_token, expires_in and openid are
     * all non-empty. A missing key throws inside the try and is swallowed, which leaves mTencent
     * as it was.
     */
    fun onTokenJson(`object`: JSONObject) {
        try {
            val accessToken = `object`.getString("access_token")
            val expires = `object`.getString("expires_in")
            val openId = `object`.getString("openid")
            if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(expires)
                && !TextUtils.isEmpty(openId)
            ) {
                mTencent.setAccessToken(accessToken, expires)
                mTencent.setOpenId(openId)
            }
        } catch (ignored: Exception) {

        }

    }

}
