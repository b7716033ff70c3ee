/*
 * Runs a password change for a phone number passed in through the intent. The number is shown
 * read-only, and the send button requests an SMS code for it. Only when the server returns code
 * 200 does the button disable itself for a 60-second countdown. The submit button checks that the
 * SMS code and new password are present and that the password passes RegexUtils.isValidPassword
 * before modifyPassword sends them. On success, an IntHolder(200) is posted on the default
 * EventBus and the screen closes. etPhone, passwordVisible and normTipShown carry state between
 * clicks, and compositeDisposable holds every subscription made here.
 */
package com.meltatec.CPC.activity

import android.text.Spannable
import android.text.SpannableString
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.text.style.ImageSpan
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat

import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.networks.HashMapNull
import com.meltatec.CPC.view.StateButton

import app.holder.IntHolder
import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.EditTextWatcher
import app.bootstrap.LanguageUtil
import app.bootstrap.RegexUtils
import app.bootstrap.SpUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.android.schedulers.AndroidSchedulers

import org.greenrobot.eventbus.EventBus

import java.util.concurrent.TimeUnit

class ChangePasswordActivity : BaseActivity(), View.OnClickListener {
    override fun getLayoutId(): Int = R.layout.activity_reset_or_change_password

    /**
     * False means the new-password field is masked. onClick flips it together with the eye icon's
     * selected state so the two stay in step.
     */
    private var passwordVisible = false
    // Whether the password rule hint is currently shown as an error
    private var normTipShown = false
    /**
     * Starts as the intent's "phone" extra and is replaced by the trimmed phone field text each
     * time the send button is pressed.
     */
    var etPhone: String = ""
    /**
     * The launching intent must carry extras, or the !! here throws. Every click listener used by
     * onClick is registered here, so initListeners has nothing to add.
     */
    override fun initViews() {
        val intent = intent
        val bundle = intent.extras
        etPhone = bundle!!.getString("phone").toString()
        findViewById<View>(R.id.view1).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_return_login).setOnClickListener(this)
        findViewById<StateButton>(R.id.stb_send_sms).setOnClickListener(this)
        findViewById<StateButton>(R.id.stb_login).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_password_yes).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_remove_phone).setOnClickListener(this)
        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)
        findViewById<AppCompatEditText>(R.id.et_phone).setText(RegexUtils.getPhoneNumber(etPhone))

        findViewById<AppCompatEditText>(R.id.et_phone).addTextChangedListener(object : EditTextWatcher(findViewById<AppCompatEditText>(R.id.et_phone), 5) {
        })
        // With both flags off, the number can't be typed over. It can only be cleared through
        // iv_remove_phone, which then leaves the send button with an empty number.
        findViewById<AppCompatEditText>(R.id.et_phone).isFocusable = false
        findViewById<AppCompatEditText>(R.id.et_phone).isFocusableInTouchMode = false
    }

    fun modifyPassword() {
        // Pick the request language from the saved language setting
        var morelang = ""
        // For example, a saved "english" gives "en". An empty or "system" value follows the
        // device: "zh_CN" when the string from LanguageUtil contains "zh", otherwise "en". Any
        // other saved value falls back to "zh_CN".
        when (SpUtils.getString("morelang")) {
            "english" -> morelang = "en"
            "chinese" -> morelang = "zh_CN"
            "", "system" -> {
                val sys = LanguageUtil.getLanguage(this)
                morelang = if (sys!!.contains("zh")) {
                    "zh_CN"
                } else {
                    "en"
                }
            }
            else -> morelang = "zh_CN"
        }

        val lang = morelang

        // The request map is filled inside concatMap, so the SMS code and password are read from
        // the fields when the chain is subscribed. The request goes out with the keys phone,
        // phoneCode and newPwd.
        Observable.just(object : HashMapNull() {}).concatMap {
            it["phone"] = RegexUtils.getPhoneNumber(etPhone)
            val smsCode = findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().trim()
            it["phoneCode"] = smsCode
            val newPassword = findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString().trim()
            it["newPwd"] = newPassword
            ApiClient.getInstance().apiService.forgotPassword(lang, it)
        }.compose(RxSchedulers.transformer(this)).subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
            public override fun handleResult(bean: BaseModels<Any>) {
                // Only code 200 counts as success. Any other code shows the server's message and
                // leaves the screen open, so the user can correct the input and retry.
                if (bean.getCode() == 200) {
                    ToastUtils.show("修改成功，请重新登录")
                    EventBus.getDefault().post(IntHolder(200))
                    finish()
                } else {
                    ToastUtils.show(bean.getMessage())
                }
            }

            // Request errors are toasted, as in sendSmsCode.
            public override fun handleErrorMessage(msg: String) {
                ToastUtils.show(msg)
            }
        })
    }

    /**
     * Appends a space to the rule text and puts an error icon over it, shown in the error colour.
     * The span range comes from the length of the text the view shows before this call, so when
     * that is the plain rule text, the icon lands on the appended space.
     */
    fun showPasswordNorm() {
        val contentSpannable = SpannableString(StringUtils.getString(R.string.login_password_norm_content) + " ")
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_error)
        drawable!!.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val imageSpan = ImageSpan(drawable)
        contentSpannable.setSpan(imageSpan, findViewById<TextView>(R.id.tv_norm_content).text.length, findViewById<TextView>(R.id.tv_norm_content).text.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this, R.color.zfc3d3d))
        findViewById<TextView>(R.id.tv_norm_content).setText(contentSpannable)
    }

    /**
     * Chooses the request language the same way as modifyPassword. The number is passed through
     * RegexUtils.getPhoneNumber again before it is sent.
     */
    fun sendSmsCode() {
        var morelang = ""
        when (SpUtils.getString("morelang")) {
            "english" -> morelang = "en"
            "chinese" -> morelang = "zh_CN"
            "", "system" -> {
                val sys = LanguageUtil.getLanguage(this)
                morelang = if (sys!!.contains("zh")) "zh_CN" else "en"
            }
            else -> morelang = "zh_CN"
        }
        val lang = morelang
        ApiClient.getInstance().apiService.getPhoneCode(lang, RegexUtils.getPhoneNumber(etPhone)).compose(RxSchedulers.transformer(this)).subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
            public override fun handleResult(bean: BaseModels<Any>) {
                // The countdown starts only on code 200, but the server message is toasted either
                // way, so failures and successes both give feedback.
                if (bean.getCode() == 200) {
                    startCountdown()
                }
                ToastUtils.show(bean.getMessage())
            }

            public override fun handleErrorMessage(msg: String) {
                ToastUtils.show(msg)
            }
        })
    }

    // Counts the send button down from 60 and re-enables it when done
    fun startCountdown() {
        // interval(0, 1s) emits 0..60, and take(61) stops it there. The map turns these into 60,
        // 59, … 0, so the button shows 60 first and 1 at 59 s. onComplete then replaces the text
        // at 60 s, right after 0.
        Observable.interval(0, 1, TimeUnit.SECONDS).take(61).map(Function<Long, Long> { elapsed: Long -> 60 - elapsed }).observeOn(AndroidSchedulers.mainThread()).doOnSubscribe(Consumer<Disposable> { disposable: Disposable? ->
            findViewById<StateButton>(R.id.stb_send_sms).isEnabled = false
        }).subscribe(object : Observer<Long> {
            public override fun onSubscribe(d: Disposable) {
                // Registering the disposable with compositeDisposable ties the countdown's lifetime to the
                // manager shared with the network calls.
                compositeDisposable.add(d)
            }

            public override fun onNext(value: Long) {
                findViewById<StateButton>(R.id.stb_send_sms).text = value.toString()
            }

            public override fun onError(e: Throwable) {
            }

            // Runs once the 61st value, 0, has been shown. It restores the button so a new code
            // can be requested.
            public override fun onComplete() {
                findViewById<StateButton>(R.id.stb_send_sms).isEnabled = true
                findViewById<StateButton>(R.id.stb_send_sms).text = StringUtils.getString(R.string.login_send_sms_code)
            }
        })
    }

    public override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_password_yes -> {
                if (!passwordVisible) {
                    passwordVisible = true
                    findViewById<ImageView>(R.id.iv_password_yes).isSelected = true
                    // HideReturnsTransformationMethod shows the password as plain text.
                    // PasswordTransformationMethod in the else branch masks it again.
                    findViewById<EditText>(R.id.et_set_new_password).transformationMethod = HideReturnsTransformationMethod.getInstance()
                } else {
                    passwordVisible = false
                    findViewById<ImageView>(R.id.iv_password_yes).isSelected = false
                    findViewById<EditText>(R.id.et_set_new_password).transformationMethod = PasswordTransformationMethod.getInstance()
                }
                // Moves the cursor back to the end of the password after the transformation method
                // is swapped.
                findViewById<EditText>(R.id.et_set_new_password).setSelection(findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString().length)
            }

            R.id.iv_remove_phone -> {
                findViewById<AppCompatEditText>(R.id.et_phone).setText("")
                findViewById<ImageView>(R.id.iv_remove_phone).visibility = View.GONE
            }

            R.id.stb_send_sms -> {
                // The field was filled from the intent number, so this normally resends that
                // number. If the field was cleared, the empty-text toast is shown instead.
                etPhone = findViewById<AppCompatEditText>(R.id.et_phone).text.toString().trim()
                if (!StringUtils.isEmpty(etPhone)) {
                    sendSmsCode()
                } else {
                    ToastUtils.show("请输入正确手机号")
                }
            }

            R.id.stb_login -> {
                val newPassword = findViewById<AppCompatEditText>(R.id.et_set_new_password).text.toString()
                // The checks run in order and stop at the first failure: SMS code, then password
                // presence, then the password rule.
                if (findViewById<AppCompatEditText>(R.id.et_sms_code).text.toString().length == 0) {
                    ToastUtils.show(R.string.login_please_sms_code)
                    return
                }
                if (StringUtils.isEmpty(newPassword)) {
                    ToastUtils.show(R.string.login_please_new_password)
                    return
                }
                // The request is sent only when RegexUtils.isValidPassword returns true for the new
                // password. Any other input shows the rule hint in its error style instead.
                if (RegexUtils.isValidPassword(newPassword)) {
                    findViewById<ImageView>(R.id.iv_norm).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.tv_norm_content).setTextColor(ContextCompat.getColor(this, R.color.zcccccc))
                    findViewById<TextView>(R.id.tv_norm_content).text = StringUtils.getString(R.string.login_password_norm_content)
                    // Resetting the flag lets a later invalid attempt show the error hint and
                    // toast again.
                    normTipShown = false
                    modifyPassword()
                } else {
                    // While the error hint is already shown, repeated invalid submits change
                    // nothing and raise no new toast.
                    if (!normTipShown) {
                        findViewById<ImageView>(R.id.iv_norm).visibility = View.GONE
                        showPasswordNorm()
                        ToastUtils.show(R.string.login_toast_new_password)
                        normTipShown = true
                    }
                }
            }

            // The return link and the back icon both just close the screen without sending
            // anything.
            R.id.tv_return_login, R.id.iv_back -> finish()
        }
    }

    public override fun initListeners() {
    }
}
