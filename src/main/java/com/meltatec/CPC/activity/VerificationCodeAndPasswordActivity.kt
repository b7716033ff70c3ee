/*
 * Runs a password-reset screen that uses an SMS code and then signs the user in with the new
 * password. The phone number and area code come from the intent extras. Tapping the send button
 * opens a slide captcha, and passing it requests an SMS code and starts a 60-second countdown on
 * the button. The login button turns on only while the code and the password each have at least 6
 * characters. Tapping it posts the reset, and on code 200 it runs an OAuth password-grant login,
 * saves the tokens and account to SpUtils and hands off to AppStarter. Both requests subscribe
 * through BaseObserver with compositeDisposable.
 */
package com.meltatec.CPC.activity

import android.app.Dialog
import android.graphics.drawable.Drawable
import android.os.CountDownTimer
import android.text.Editable
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import com.meltatec.CPC.MyApplication
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.model.LoginModel
import com.meltatec.CPC.networks.HashMapNull
import com.meltatec.CPC.utlis.NetworkUtils
import com.luozm.captcha.Captcha
import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.AppStarter
import app.bootstrap.EditTextWatcher
import app.bootstrap.I18nUtils
import app.bootstrap.GsonUtils
import app.bootstrap.LanguageUtil
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StatusBarUtils
import app.bootstrap.ToastUtils
import io.reactivex.Observable
import kotlinx.android.synthetic.main.activity_verification_code_password.*
import okhttp3.MediaType
import okhttp3.RequestBody
import java.net.URLEncoder

class VerificationCodeAndPasswordActivity : BaseActivity(), View.OnClickListener {

    /**
     * The send-SMS click opens the captcha only while this is false.
     */
    private var smsSending: Boolean = false  //短信网关正在处理中
    /**
     * Shared by sendSmsCode, which creates and restarts it, and onDestroy, which cancels it and
     * drops it.
     */
    var countDownTimer: CountDownTimer? = null
    /**
     * Filled from the intent extras in initView and sent with both the SMS and reset requests, and
     * also built into the login name.
     */
    var areaCode = ""
    var phoneNo = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_verification_code_password
    }

    override fun initView() {
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarDarkMode(this,true,false)

        // Only the "phoneNo" and "areaCode" keys are read, and other keys are ignored. The !!
        // throws if either key is present but holds a null string. If a key is missing, its field
        // stays empty.
        val bundle = this.intent?.getExtras()
        if (null != bundle) {
            for (key in bundle.keySet()) {
                when (key) {
                    "phoneNo"   -> phoneNo = bundle.getString("phoneNo")!!
                    "areaCode"    -> areaCode = bundle.getString("areaCode")!!
                }
            }
        }
        vp_iv_back.setOnClickListener(this)
        iv_remove_phone.setOnClickListener(this)
        stb_send_sms.setOnClickListener(this)
        iv_password_yes.setOnClickListener(this)
        stb_login.setOnClickListener(this)

        et_code.addTextChangedListener(object : EditTextWatcher(et_code,3,iv_remove_phone) {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                // The icon beside the code field switches between the active and inactive
                // drawable, depending on whether any code is typed.
                if (et_code.text.toString()!=""&& et_code.text!=null){
                    //第一步，获取drawable
                    var drawable: Drawable = resources.getDrawable(R.drawable.ic_phonenumber_ac);
                    //第二步，设置drawable宽高
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight);
                    et_start_pic.setImageDrawable(drawable)
                }else{
                    //第一步，获取drawable
                    var drawable: Drawable = resources.getDrawable(R.drawable.ic_phonenumber_de);
                    //第二步，设置drawable宽高
                    drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight);
                    et_start_pic.setImageDrawable(drawable)
                }

                // This enable check also appears in the password watcher, so editing either field
                // re-evaluates it. For example, a 6-character code with a 5-character password
                // leaves the button pale and disabled.
                if (et_code.text.toString().length>=6&&et_password.text.toString().length>=6){
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.pressedBackgroundColor=resources.getColor(R.color.colorPrimary)
                    stb_login.isEnabled=true
                }else{
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.pressedBackgroundColor=resources.getColor(R.color.b5ddff)
                    stb_login.isEnabled=false
                }
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
            }
        })
        // This override re-runs the same 6-and-6 check as the code watcher, but from onTextChanged
        // rather than afterTextChanged.
        et_password.addTextChangedListener(object : EditTextWatcher(et_password,1) {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if (et_code.text.toString().length>=6&&et_password.text.toString().length>=6){
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.pressedBackgroundColor=resources.getColor(R.color.colorPrimary)
                    stb_login.isEnabled=true
                }else{
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    stb_login.pressedBackgroundColor=resources.getColor(R.color.b5ddff)
                    stb_login.isEnabled=false
                }
            }
        })
    }

    override fun initData() {
    }

    fun back() {
        finish()
    }

    /**
     * 重置密码
     */
    fun resetPassword() {
        // Both values are trimmed before sending, so surrounding spaces do not count toward the
        // password that is saved and used to log in.
        val code = et_code.text.toString().trim()
        val password = et_password.text.toString().trim()

        val url = ApiClient.apiUrl + "/odms/common/member/activate/saveNew"
        // The language is passed as the first argument of the reset request, alongside the URL and
        // the JSON body.
        val lang = LanguageUtil.getLanguage(MyApplication.getAppContext()
        )
        // The body is a JSON object with the keys areaCode, code, phone and pwd.
        val params = GsonUtils.toJson(mapOf("areaCode" to areaCode, "code" to code, "phone" to phoneNo, "pwd" to password))
        val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params)
        val apiService = ApiClient.getInstance().apiService
        apiService.postWithParamsRequestBody(lang, url, body)
            .compose(RxSchedulers.transformer(MyApplication.getAppContext()))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {

                override fun handleErrorMessage(errorMessage: String?) {

                }
                override fun handleResult(data: BaseModels<Any>) {

                    // On success, the new password is used right away to log in. The username has
                    // the form "local:<phone>:<areaCode>", which login() parses again.
                    if (data.code  ==200) {
                        login("local:" + phoneNo + ":" + areaCode, password)
                    } else {
                        // Any code other than 200 shows the server message, and the user stays on
                        // this screen.
                        ToastUtils.show(data.message)
                    }
                }


            })
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.vp_iv_back -> back()
            R.id.iv_remove_phone -> {
                // Clears only the code field, then hides the clear icon.
                et_code.setText("")
                iv_remove_phone.visibility = View.GONE
            }
            R.id.stb_login -> {
                resetPassword()
            }
            R.id.iv_password_yes -> {
                // The selected state of the eye icon is the source of truth: selected means the
                // password is shown as plain text, unselected means it is masked.
                with(iv_password_yes) { isSelected = !iv_password_yes.isSelected }
                if (iv_password_yes.isSelected) {
                    et_password.transformationMethod = HideReturnsTransformationMethod.getInstance() //设置密码可见
                } else {
                    et_password.transformationMethod = PasswordTransformationMethod.getInstance() //设置密码不可见
                }
                // Puts the cursor back at the end of the text after the transformation is swapped.
                et_password.setSelection(et_password.text.toString().length)//将光标移至文字末尾
            }

            R.id.stb_send_sms -> {
                if (!smsSending) {
                    showCaptchaDialog()
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops further onTick and onFinish callbacks from writing to the button
        // after the activity is gone.
        if (null != countDownTimer) {
            countDownTimer?.cancel()
            countDownTimer = null
        }
    }

    private fun sendSmsCode() {
        // The area code and phone are URL-encoded into the query string, so characters such as "+"
        // arrive intact.
        val url = ApiClient.apiUrl + "/odms/common/member/phonecodeNew?areaCode=${URLEncoder.encode(areaCode, "UTF-8")}&mobile=${URLEncoder.encode(phoneNo, "UTF-8")}"
        ApiClient.getInstance().apiService.getNewObj(url)
                .compose(RxSchedulers.transformer(this))
                .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {

                    override fun showError(reason: BaseObserver.ExceptionReason?) {
                        ToastUtils.show(reason.toString())
                    }

                    override fun onError(e: Throwable) {
                        ToastUtils.show(e.localizedMessage)
                    }

                    override fun handleErrorMessage(errorMessage: String?) {
                    }

                    // On code 200 the button is disabled until the countdown finishes. Otherwise
                    // the server message is shown and the button stays usable.
                    override fun handleResult(data: BaseModels<Any>) {
                        if (200 == data.code) {
                            ToastUtils.show(R.string.errcode_success)
                            val smsBtn = stb_send_sms
                            smsBtn.isEnabled = false
                            // The timer is built once and reused, so later successful sends call
                            // start() again on the same 60-second instance.
                            if (null == countDownTimer) {
                                // Sixty seconds in total, ticking once per second.
                                countDownTimer = object : CountDownTimer(60000, 1000) {
                                    // When the countdown ends, the button text changes to the
                                    // resend label and the button is enabled again.
                                    override fun onFinish() {
                                        stb_send_sms.text = resources.getString(R.string.login_resend_sms_code)
                                        stb_send_sms.isEnabled = true
                                        this.cancel()
                                    }

                                    override fun onTick(millisUntilFinished: Long) {
                                        // Integer division floors the remaining time, so 59,400 ms
                                        // shows as "59s".
                                        stb_send_sms.text = (millisUntilFinished / 1000).toString() + "s"
                                    }
                                }
                                countDownTimer?.start()
                            } else {
                                countDownTimer?.start()
                            }
                        } else {
                            ToastUtils.show(data.message)
                        }
                    }
                })
    }

    /**
     * A fresh dialog and captcha view are inflated on every call. The close icon only dismisses
     * the dialog, and no SMS is sent.
     */
    fun showCaptchaDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.include_captcha_view, null)

        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(view)

        val captcha = view.findViewById<View>(R.id.captCha) as Captcha
        val closeView = view.findViewById<View>(R.id.ic_close) as ImageView
        closeView.setOnClickListener { dialog.dismiss() }

        // Allows three failed slides before onMaxFailed fires.
        captcha.setMaxFailedCount(3)
        captcha.setCaptchaListener(object : Captcha.CaptchaListener {

            override fun onFailed(failedCount: Int): String {
                // Picks a random background from 12 images. A roll of 1 falls to the else branch
                // and gives captcha_1.
                val drawable = when ((1..12).random()) {
                    2 -> R.mipmap.captcha_2
                    3 -> R.mipmap.captcha_3
                    4 -> R.mipmap.captcha_4
                    5 -> R.mipmap.captcha_5
                    6 -> R.mipmap.captcha_6
                    7 -> R.mipmap.captcha_7
                    8 -> R.mipmap.captcha_8
                    9 -> R.mipmap.captcha_9
                    10 -> R.mipmap.captcha_10
                    11 -> R.mipmap.captcha_11
                    12 -> R.mipmap.captcha_12
                    else -> R.mipmap.captcha_1
                }
                captcha.setBitmap(drawable)

                // The remaining attempts are maxFailedCount minus failedCount, so after the first
                // failure it reads 3 − 1 = 2.
                Toast.makeText(this@VerificationCodeAndPasswordActivity, "验证失败，您还有" + (captcha.maxFailedCount - failedCount) + "次机会", Toast.LENGTH_SHORT).show()
                captcha.reset(false)
                return "验证失败"
            }

            override fun onMaxFailed(): String {

                // Reaching the limit only shows a toast and closes the dialog. The send button can
                // open a new captcha afterward.
                Toast.makeText(this@VerificationCodeAndPasswordActivity, "验证超过次数，你的帐号被封锁", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                return "可以走了"
            }

            // A passed slide is the only path in this file that triggers sendSmsCode.
            override fun onAccess(k: Long): String {

                dialog.dismiss()
                sendSmsCode();
                captcha.reset(true)
                return "验证通过"
            }

        })


        // The dialog is shown only when its window is available. If the window is null, nothing
        // appears.
        val window = dialog.window

        if (window != null) {
            val decorView = window.decorView
            // Zero decor padding together with MATCH_PARENT width lets the dialog span the full
            // screen width.
            decorView.setPadding(0, 0, 0, 0)

            val wlp = window.attributes
            wlp.width = WindowManager.LayoutParams.MATCH_PARENT
            wlp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
            window.setWindowAnimations(R.style.main_menu_animStyle)
            window.attributes = wlp
            dialog.show()
        }
    }

    private fun login(name: String, password: String) {
        // The login name and password are written to SpUtils before the request is sent, so they
        // are stored even if the login fails.
        SpUtils.putString("name", name);
        SpUtils.putString("passw", password);
        // The login language comes from the stored "morelang" preference, not from the device
        // locale.
        val returnLang = I18nUtils.toLocaleCode(this, SpUtils.getString("morelang"))
        var companyCode = ""

        // "local:" is 6 characters long, so substring(6) keeps everything after it. For example,
        // "local:5551234:86" gives "5551234:86", which is sent as the admin field.
        if (name.contains("local:")) {
            companyCode = name.substring(6)
        }

        ApiClient.authMode = 0
        // A fresh map is filled with the OAuth2 password-grant form fields, and concatMap turns it
        // into the token request.
        Observable.just(object : HashMapNull() {}).concatMap {
            it["grant_type"] = "password"
            it["password"] = password
            it["username"] = name
            it["admin"] = companyCode

            val api = ApiClient.getInstance().apiService
            api.postOauthToken(returnLang, it)
        }.compose(RxSchedulers.transformer(this))
            .subscribe(object : BaseObserver<LoginModel>(compositeDisposable) {
                override fun handleResult(data: LoginModel) {

                    AppStarter.initAllSdks(this@VerificationCodeAndPasswordActivity)


                    // On success, the login flags, account, user id, login type, tokens and expiry
                    // are all written to SpUtils before navigation begins.
                    SpUtils.putBoolean(PrefKeys.IS_LOGIN, true)

                    run {
                        SpUtils.putBoolean(PrefKeys.LOCAL_LOGGED_IN, true)
                        // Local logins store the account and password under the local keys.
                        // Enterprise logins also read the enterprise code field and store it.
                        if (data.login_type == "local") {
                            SpUtils.putString(PrefKeys.LOCAL_ACCOUNT, data.login_name)
                            SpUtils.putString(PrefKeys.PASSWORD, password)

                        } else if (data.login_type == "enterprise") {
                            SpUtils.putString(PrefKeys.ENTERPRISE_ACCOUNT, data.login_name)
                            SpUtils.putString(PrefKeys.ENTERPRISE_CODE, et_login_enterprise_code.text.toString())
                            SpUtils.putString(PrefKeys.ENTERPRISE_PASSWORD, password)
                        }
                        SpUtils.putString(PrefKeys.USER_ID,data.user_id)
                        SpUtils.putString(PrefKeys.LOGIN_TYPE, data.login_type)
                        SpUtils.putString(PrefKeys.ACCESS_TOKEN, data.access_token)
                        SpUtils.putString(PrefKeys.REFRESH_TOKEN, data.refresh_token)
                        SpUtils.putInt(PrefKeys.EXPIRES_IN, data.expires_in)
                        // 计算过期时间
                        SpUtils.putLong(PrefKeys.EXPIRES_TIME, System.currentTimeMillis() + data.expires_in * 1000L)
                    }

                    // Navigation receives the same tokens, user data and language that were just
                    // saved, and then this screen finishes.
                    AppStarter.navigateAfterLogin(
                        this@VerificationCodeAndPasswordActivity,
                        data.access_token,
                        data.refresh_token,
                        data.user_id,
                        data.login_name,
                        data.login_type,
                        data.name,
                        returnLang
                    )

                    this@VerificationCodeAndPasswordActivity.finish()
                }

                override fun handleErrorMessage(errorMessage: String?) {

                    // With no connection, only a network prompt is shown and the stored flags are
                    // left alone.
                    if (!NetworkUtils.isConnected()) {
                        ToastUtils.show(R.string.please_open_the_network)
                    } else {
                        //清理最后一次登陆记录
                        SpUtils.putBoolean(PrefKeys.LOCAL_LOGGED_IN, false)
                        SpUtils.putBoolean(PrefKeys.ENTERPRISE_LOGGED_IN, false)
                        // errorMessage is parsed as JSON and its "error" field picks the message.
                        // Any value not listed below shows nothing.
                        val json = GsonUtils.toJsonObject(errorMessage)
                        when (json.getString("error")) {
                            "user_not_found", "invalid_grant" -> {
                                // The error toast is shown only the first time. After that, the
                                // visible error text stays on screen without repeating the toast.
                                if (!tv_error.isShown) {
                                    ToastUtils.show(R.string.login_user_password_error)
                                    tv_error.visibility = View.VISIBLE
                                }
                            }
                            "company_not_found" -> {
                                ToastUtils.show(R.string.enterprise_code_error)
                            }
                            "company_expired" -> {
                                ToastUtils.show(R.string.software_has_expired)
                            }
                            "company_unavailable" -> {
                                ToastUtils.show(R.string.software_is_disabled)
                            }
                        }
                    }

                }

                override fun onComplete() {
                }
            })
    }


}
