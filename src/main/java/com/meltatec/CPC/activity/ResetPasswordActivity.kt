/*
 * Resets an account password by phone number: the user enters a phone number, passes a captcha
 * dialog, receives an SMS code, and submits that code with a new password. Clicks are routed
 * through a single onClick. The send-SMS and submit branches first write the normalized
 * phoneNumber, and sendSmsCode or resetPassword then read it, so the phone must be validated
 * before either request runs. The SMS request is only reachable through the captcha's success
 * callback. The resend countdown timer is created once, reused for later sends, and cancelled in
 * onDestroy. Text watchers on the three fields keep the submit button's enabled state and colour
 * in step with the input.
 */
package com.meltatec.CPC.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.luozm.captcha.Captcha

import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.EditTextWatcher
import app.bootstrap.I18nUtils
import app.bootstrap.RegexUtils
import app.bootstrap.SpUtils
import app.bootstrap.StatusBarUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_reset_or_change_password.*

class ResetPasswordActivity : BaseActivity(), View.OnClickListener {

    // Passed as the "countryCodeSum" and "countryNameSum" extras when
    // MobileNumberSelectionActivity is opened; this class itself adds no entries to them.
    private val countryCodes: ArrayList<String> = ArrayList()
    private val countryNames: ArrayList<String> = ArrayList()


    // Normalized phone number, set by the send-SMS and submit click branches before sendSmsCode or
    // resetPassword read it.
    private var phoneNumber: String = ""
    /**
     * 新密码是否可见
     */
    private var passwordVisible: Boolean = false
    // Keeps the red password-rule hint and its toast to one showing across repeated invalid
    // submits; it is cleared when a valid password is submitted.
    private var newPasswordHintShown: Boolean = false

    // Null until the first successful SMS send, then reused for every later send; onDestroy
    // cancels it and sets it to null so no tick runs after the screen is gone.
    private var countDownTimer: CountDownTimer? = null


    override fun getLayoutId(): Int = R.layout.activity_reset_or_change_password

    override fun initData() {
    }

    override fun initView() {

        // 设置沉浸式状态栏图标黑色
        app.bootstrap.StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        app.bootstrap.StatusBarUtils.setStatusBarDarkMode(this, true, false)




        val builder = SpannableStringBuilder()
        builder.append(StringUtils.getString(R.string.login_account_login))
            .append(StringUtils.getString(R.string.login_go_login))

        val colorSpan = ForegroundColorSpan(ContextCompat.getColor(this, R.color.zcccccc))
        // The grey span covers only the length of the first string. For example, if that string is
        // 10 chars, indices 0–9 are grey and the appended go-login text keeps its default colour.
        builder.setSpan(colorSpan, 0, StringUtils.getString(R.string.login_account_login).length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        tv_return_login.text = builder


        // 返回登录页面文字点击监听
        tv_return_login.setOnClickListener(this)

        // 发送短信验证码按钮监听
        stb_send_sms.setOnClickListener(this)

        //登录按钮点击事件
        stb_login.setOnClickListener(this)

        //显示获隐藏密码
        iv_password_yes.setOnClickListener(this)

        //点击清除输入的手机号
        iv_remove_phone.setOnClickListener(this)

        //页面关闭
        iv_back.setOnClickListener(this)

        /**
         *   获取手机号，验证信息都不能为空，按钮才变颜色
         */
        et_phone.addTextChangedListener(object : app.bootstrap.EditTextWatcher(et_phone, 5, iv_remove_phone) {
            // The base watcher runs first, then the submit button is re-evaluated on every edit;
            // the same pattern repeats for the SMS code and new-password fields.
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                updateLoginButtonState()
            }
        })
        et_sms_code.addTextChangedListener(object : app.bootstrap.EditTextWatcher(et_sms_code, 3) {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                updateLoginButtonState()
            }
        })
        et_set_new_password.addTextChangedListener(object : app.bootstrap.EditTextWatcher(et_set_new_password, 3) {
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                updateLoginButtonState()
            }
        })



    }

    // Enables the submit button only when the phone is non-blank, the SMS code is at least 6 chars
    // (untrimmed) and the password is at least 6 chars after trimming. For example, phone filled,
    // code "12345" and password "abcdef" leaves it disabled, because the code is only 5 chars.
    private fun updateLoginButtonState() {
        val phone = et_phone.text.toString()
        if (phone.trim().isNotEmpty()) {
            val sms = et_sms_code.text.toString()
            if (sms.length >= 6) {
                val password = et_set_new_password.text.toString()
                if (password.trim().length >= 6) {
                    stb_login.setNormalBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.setPressedBackgroundColor(resources.getColor(R.color.colorPrimary))
                    stb_login.setEnabled(true)
                    return
                }
            }
        }
        // Reached when any of the three checks fails: lighter colour and disabled.
        stb_login.setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
        stb_login.setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
        stb_login.setEnabled(false)
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Checks run in order (phone, code present, password present, password rule), and the
            // first failure shows a toast and stops.
            R.id.stb_login -> {
                phoneNumber = et_phone.text.toString().trim()
                // The result of RegexUtils.getPhoneNumber on the trimmed input is what gets
                // validated, stored and later sent.
                phoneNumber = RegexUtils.getPhoneNumber(phoneNumber)
                if (StringUtils.isEmpty(phoneNumber) || !RegexUtils.isMobileNumber(phoneNumber)) {
                    ToastUtils.show("请输入正确手机号")
                    return
                }

                val newPassword = et_set_new_password.text.toString()
                // Only emptiness is checked here; the 6-char minimum for the code comes from the
                // button state, which blocks the click while the code is shorter.
                if (et_sms_code.text.toString().length == 0) {
                    ToastUtils.show(R.string.login_please_sms_code)
                    return
                }
                if (StringUtils.isEmpty(newPassword)) {
                    ToastUtils.show(R.string.login_please_new_password)
                    return
                }
                // A valid password restores the grey rule text, clears the hint flag and sends the
                // request. An invalid one shows the red hint and toast only the first time;
                // further invalid submits show nothing until a valid one resets the flag.
                if (RegexUtils.isValidPassword(newPassword)) {
                    tv_norm_content.setTextColor(ContextCompat.getColor(this@ResetPasswordActivity, R.color.zcccccc))
                    tv_norm_content.setText(StringUtils.getString(R.string.login_password_norm_content))
                    newPasswordHintShown = false
                    resetPassword()
                } else if (!newPasswordHintShown) {
                    showPasswordNormHint()
                    ToastUtils.show(R.string.login_toast_new_password)
                    newPasswordHintShown = true
                }
            }
            // Toggles between plain and masked display, and mirrors the state in the icon's
            // selected flag.
            R.id.iv_password_yes -> {
                if (!passwordVisible) {
                    passwordVisible = true
                    iv_password_yes.isSelected = true
                    et_set_new_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance())
                } else {
                    passwordVisible = false
                    iv_password_yes.isSelected = false
                    et_set_new_password.setTransformationMethod(PasswordTransformationMethod.getInstance())
                }
                // Moves the cursor back to the end of the text after the transformation method is
                // swapped.
                et_set_new_password.setSelection(et_set_new_password.text.toString().length)
            }
            R.id.iv_back -> this@ResetPasswordActivity.finish()
            R.id.tv_return_login -> {
                finish()
            }
            // Validates the phone the same way as submit, but only opens the captcha; the SMS is
            // sent from the captcha's success callback.
            R.id.stb_send_sms -> {
                phoneNumber = et_phone.text.toString().trim()
                phoneNumber = RegexUtils.getPhoneNumber(phoneNumber)
                if (StringUtils.isEmpty(phoneNumber) || !RegexUtils.isMobileNumber(phoneNumber)) {
                    ToastUtils.show("请输入正确手机号")
                    return
                }
                showCaptchaDialog()
            }

            R.id.select_phone_number, R.id.select_pic -> {
                val bundle = Bundle()
                val intent = Intent(this, MobileNumberSelectionActivity::class.java)
                bundle.putStringArrayList("countryCodeSum", countryCodes)
                bundle.putStringArrayList("countryNameSum", countryNames)
                intent.putExtras(bundle)
                startActivity(intent)
            }
            // Clears the phone field and hides the clear icon.
            R.id.iv_remove_phone -> {
                et_phone.setText("")
                iv_remove_phone.visibility = View.GONE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (countDownTimer != null) {
            countDownTimer!!.cancel()
            countDownTimer = null
        }
    }

    override fun onResume() {
        super.onResume()
    }

    // Builds the language code from the stored "morelang" preference and posts the reset request
    // to forgotPasswordNew.
    private fun resetPassword() {
        val lang = I18nUtils.toLocaleCode(this, SpUtils.getString("morelang"))
        // Strips "+" from the fixed area code, giving "86".
        val areaCode: String = "+86".replace("+", "")
        val url = ApiClient.apiUrl + "/usercenter/authenticate/forgotPasswordNew"

        // concatMap fills a fresh map when the stream runs, reading the current code and password
        // field text, then returns the POST observable. The password is sent trimmed, although the
        // rule check used the untrimmed text.
        Observable.just(ModifyPasswordParams())
                .concatMap { params ->
                    params.put("phone", phoneNumber)
                    params.put("areaCode", areaCode)
                    params.put("phoneCode", et_sms_code.text.toString().trim())
                    params.put("newPwd", et_set_new_password.text.toString().trim())
                    ApiClient.getInstance().apiService.postWithParams(url, lang, params)
                }
                .compose<BaseModels<Any>>(RxSchedulers.transformer(this))
                .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                    override fun handleResult(data: BaseModels<Any>) {
                        // Code 200 is treated as success: a toast is shown and the screen closes.
                        // Any other code shows the server's message and leaves the form as it is.
                        if (data.code == 200) {
                            ToastUtils.show(resources.getText(R.string.login_reset_password_success))
                            finish()
                        } else {
                            ToastUtils.show(data.message)
                        }
                    }

                    override fun handleErrorMessage(errorMessage: String?) {}
                })
    }

    // Rebuilds the rule text with a trailing space and puts the error icon on one char, then
    // colours the text. The span start is the length of the text currently shown in
    // tv_norm_content; for example, if that is the 20-char rule text, the icon covers index 20,
    // the appended space.
    private fun showPasswordNormHint() {
        val builder = SpannableString(StringUtils.getString(R.string.login_password_norm_content) + " ")
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_error)
        // ImageSpan draws the drawable within its bounds, so they are set to its intrinsic size.
        drawable!!.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val imageSpan = ImageSpan(drawable)
        builder.setSpan(imageSpan, tv_norm_content.text.length, tv_norm_content.text.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        tv_norm_content.setTextColor(ContextCompat.getColor(this, R.color.zfc3d3d))
        tv_norm_content.setText(builder)
    }

    // Requests an SMS code through SendCodeMapper, which adds area code, phone and type "0" to a
    // GET to phonecodeNew.
    private fun sendSmsCode() {
        val lang = I18nUtils.toLocaleCode(this, SpUtils.getString("morelang"))
        val areaCode: String = "+86".replace("+", "")
        val phone: String = phoneNumber

        val url = ApiClient.apiUrl + "/usercenter/authenticate/phonecodeNew"

        Observable.just(SendCodeParams())
            .concatMap(SendCodeMapper(areaCode, phone, url, lang))
            .compose<BaseModels<Any>>(RxSchedulers.transformer(this))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                override fun handleResult(data: BaseModels<Any>) {
                    // 验证码发送成功后，要调整启动定时器
                    if (200 == data.code) {
                        ToastUtils.show(R.string.errcode_success)
                        stb_send_sms.setEnabled(false)
                        // The timer is created on the first success. Later successes call start()
                        // on the same instance, which counts from 60 s again.
                        if (countDownTimer == null) {
                            countDownTimer = object : CountDownTimer(60000, 1000) { // 参数依次为总时长和计时的时间间隔 单位毫秒
                                override fun onTick(millisUntilFinished: Long) {
                                    // Integer division shows whole seconds; for example, 59400 ms
                                    // left gives "59s".
                                    stb_send_sms.setText((millisUntilFinished / 1000).toString() + "s")
                                }

                                // When the countdown ends, the resend label returns and the button
                                // is enabled again.
                                override fun onFinish() {
                                    stb_send_sms.setText(resources.getString(R.string.login_resend_sms_code))
                                    stb_send_sms.setEnabled(true)
                                    cancel()// 取消定时器
                                }
                            }.start() // 启动定时器
                        } else {
                            countDownTimer!!.start()
                        }

                    } else {
                        ToastUtils.show(data.message)
                    }
                }

                override fun handleErrorMessage(errorMessage: String?) {}
            })
    }
    // Shows the captcha in a themed dialog with a close icon. It allows 3 failed attempts; a pass
    // dismisses the dialog and triggers sendSmsCode.
    private fun showCaptchaDialog() {
        val view: View = LayoutInflater.from(this@ResetPasswordActivity).inflate(R.layout.include_captcha_view, null)
        val dialog = Dialog(this@ResetPasswordActivity, R.style.DialogTheme)
        dialog.setContentView(view)
        val captcha: Captcha = view.findViewById(R.id.captCha)
        val iv_clouse: ImageView = view.findViewById(R.id.ic_close)
        iv_clouse.setOnClickListener(DialogDismissListener(dialog))
        captcha.setMaxFailedCount(3) //设置验证次数，一旦超过次数，就走不通过的逻辑
        captcha.setCaptchaListener(object : Captcha.CaptchaListener {
            // After the maximum number of failures, a toast is shown and the dialog is closed
            // without sending an SMS.
            override fun onMaxFailed(): String {
                //验证码验证，超过三次验证走的逻辑
                Toast.makeText(this@ResetPasswordActivity, "验证超过次数，你的帐号被封锁", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                return "可以走了"
            }

            // (1..12).random() includes both ends. Values 2–12 pick the matching picture, and 1
            // falls to the else branch, which picks captcha_1. The remaining chances are max minus
            // times; for example, 3 − 1 = 2 after the first failure.
            override fun onFailed(times: Int): String {
                //验证码验证不通过的逻辑
                val id: Int
                id = when ((1..12).random()) {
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
                captcha.setBitmap(id) //验证不通过时，需要需要更新以下图片
                Toast.makeText(this@ResetPasswordActivity, "验证失败，您还有" + (captcha.getMaxFailedCount() - times) + "次机会", Toast.LENGTH_SHORT).show()
                captcha.reset(false) //验证不通过， 此时需要刷新验证码
                return "验证失败"
            }

            // The dialog is dismissed before the SMS request, and the captcha is then reset to its
            // passed state.
            override fun onAccess(time: Long): String {
                //验证码验证通过的逻辑
                dialog.dismiss()
                sendSmsCode()
                captcha.reset(true) //验证通过以后，更新验证码的状态
                return "验证通过"
            }
        })

        // The dialog is only shown inside this branch, so with no window nothing appears.
        val window: Window? = dialog.window
        if (window != null) {
            val decor: View = window.decorView
            // Removes the decor padding so the MATCH_PARENT width reaches the screen edges, and
            // the dialog is centred with its own animation style.
            decor.setPadding(0, 0, 0, 0)
            val lp = window.attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
            window.setWindowAnimations(R.style.main_menu_animStyle)
            window.attributes = lp
            dialog.show()
        }
    }

}
