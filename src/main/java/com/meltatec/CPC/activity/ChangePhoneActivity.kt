/*
 * Lets a signed-in user move their account to a new mobile number. The phone and SMS-code fields
 * enable the submit button only when both hold text. The send-code button first opens a slider
 * captcha dialog, and only a passed captcha requests the SMS code, which then starts a 60-second
 * countdown that locks the button. Submitting checks the number and posts area code, code, phone
 * and the stored user id as JSON. On a 200 reply it saves the new login name, clears the activity
 * stack and opens the login screen, while every view lookup goes through a per-activity cache.
 */
package com.meltatec.CPC.activity

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.IdRes
import androidx.appcompat.widget.AppCompatEditText

import com.meltatec.CPC.MyApplication
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.utlis.NetworkUtils
import com.meltatec.CPC.view.StateButton
import com.luozm.captcha.Captcha

import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.ActivityStack
import app.bootstrap.EditTextWatcher
import app.bootstrap.LanguageUtil
import app.bootstrap.GsonUtils
import app.bootstrap.PrefKeys
import app.bootstrap.RegexUtils
import app.bootstrap.SpUtils
import app.bootstrap.StatusBarUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function

import okhttp3.MediaType
import okhttp3.RequestBody

import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.TimeUnit

/**
 * Handles every click itself through onClick, so each view wired with this listener in initView
 * must also have a branch in the when, or its taps do nothing.
 */
class ChangePhoneActivity: BaseActivity(), View.OnClickListener {
    override fun initData() {
    }

    override fun getLayoutId()=R.layout.activity_change_phone
    /**
     * Passed with countryNames to the number selection screen as the extras countryCodeSum and
     * countryNameSum.
     */
    private val countryCodes = ArrayList<String>()
    private val countryNames = ArrayList<String>()
    override fun initView() {
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarDarkMode(this, true, false)
        getView<ImageView>(R.id.iv_back).setOnClickListener(this)
        getView<TextView>(R.id.select_phone_number).setOnClickListener(this)
        getView<ImageView>(R.id.rp_select_pic).setOnClickListener(this)

        // 手机号码输入框监听
        getView<AppCompatEditText>(R.id.et_phone).addTextChangedListener(object :
                EditTextWatcher(getView(R.id.et_phone), 5) {
            // Reads both fields on every edit, not just this one, so the button reflects the pair:
            // it is dark-coloured and enabled only when the trimmed phone and code are both
            // non-empty, so a code of a single space keeps it disabled.
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                val phoneNumber = getView<AppCompatEditText>(R.id.et_phone).text.toString()
                val sendCode = getView<AppCompatEditText>(R.id.et_sms_code).text.toString()
                if (phoneNumber.trim().isNotEmpty() && sendCode.trim().isNotEmpty()) {
                    getView<StateButton>(R.id.stb_login).setNormalBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    getView<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    getView<Button>(R.id.stb_login).isEnabled = true
                } else {
                    getView<StateButton>(R.id.stb_login).setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    getView<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    getView<Button>(R.id.stb_login).isEnabled = false
                }
            }
        })

        // 验证码输入框监听
        getView<AppCompatEditText>(R.id.et_sms_code).addTextChangedListener(object :
                EditTextWatcher(getView(R.id.et_sms_code), 3) {
            // Same rule as the phone watcher, so typing in either field can switch the button on
            // or off, and the two blocks must be changed together.
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                val phoneNumber = getView<AppCompatEditText>(R.id.et_phone).text.toString()
                val sendCode = getView<AppCompatEditText>(R.id.et_sms_code).text.toString()
                if (phoneNumber.trim().isNotEmpty() && sendCode.trim().isNotEmpty()) {
                    getView<StateButton>(R.id.stb_login).setNormalBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    getView<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    getView<Button>(R.id.stb_login).isEnabled = true
                } else {
                    getView<StateButton>(R.id.stb_login).setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    getView<StateButton>(R.id.stb_login).setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    getView<Button>(R.id.stb_login).isEnabled = false
                }
            }
        })
        getView<ImageView>(R.id.iv_remove_phone).setOnClickListener(this)
        getView<StateButton>(R.id.stb_send_sms).setOnClickListener(this)
        getView<StateButton>(R.id.stb_login).setOnClickListener(this)
    }

    /**
     * Reread on every resume, so an area code stored under MOBILE_AREA_CODE while another screen
     * was in front shows on return, with +86 when none is stored.
     */
    override fun onResume() {
        super.onResume()
        getView<TextView>(R.id.select_phone_number).text =
                SpUtils.getString(PrefKeys.MOBILE_AREA_CODE, "+86")
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.iv_back -> finish()
            R.id.iv_remove_phone -> {
                getView<AppCompatEditText>(R.id.et_phone).setText("")
                // The clear icon is hidden once the field is emptied.
                getView<ImageView>(R.id.iv_remove_phone).visibility = View.GONE
            }

            // Both the code text and its arrow image open the selector, which is started without
            // waiting for a result; the chosen code arrives through onResume.
            R.id.select_phone_number, R.id.rp_select_pic -> {
                val bundle = Bundle()
                val intent = Intent(this@ChangePhoneActivity, MobileNumberSelectionActivity::class.java)
                bundle.putStringArrayList("countryCodeSum", countryCodes)
                bundle.putStringArrayList("countryNameSum", countryNames)
                intent.putExtras(bundle)
                startActivity(intent)
            }

            // The number is normalised by RegexUtils.getPhoneNumber before isMobileNumber checks
            // it, so the toast fires for an empty result as well as an invalid one; the code only
            // needs to be non-empty, since the button was enabled by non-blank text.
            R.id.stb_login -> {
                val phoneNumber = getView<AppCompatEditText>(R.id.et_phone).text.toString()
                val phone = RegexUtils.getPhoneNumber(phoneNumber.trim())
                if (StringUtils.isEmpty(phone) || !RegexUtils.isMobileNumber(phone)) {
                    ToastUtils.show("请输入正确手机号")
                    return
                }
                val smsCode = getView<AppCompatEditText>(R.id.et_sms_code).text.toString()
                if (smsCode.isEmpty()) {
                    ToastUtils.show(R.string.login_please_sms_code)
                    return
                }
                updatePhone()
            }

            // The SMS is never requested from here directly; sendSmsCode runs only from the
            // captcha's onAccess.
            R.id.stb_send_sms -> showCaptchaDialog()
        }
    }

    // Keeps the stored user info under the user id, saves the new account name and returns to login
    fun onPhoneChanged(name: String) {
        val user_id = SpUtils.getString(PrefKeys.USER_ID)
        val userInfo = SpUtils.getString(PrefKeys.SAVE_URL_CACHE_VALUE)
        if (user_id.isNotEmpty() && userInfo.isNotEmpty()) {
            SpUtils.putString(user_id, userInfo)
        }
        val password = SpUtils.getString(PrefKeys.PASSWORD)
        // The account name passed in has the form local:<phone>:<areaCode>, built by updatePhone,
        // for example local:5551234:1, and is saved with the stored password under name and passw.
        ApiClient.loginFrom = "login"
        SpUtils.putString("name", name)
        SpUtils.putString("passw", password)
        // Tracked activities are cleared before the login screen starts, so after a change the
        // user goes back through login.
        ActivityStack.get().finishAll()
        startActivity(Intent(this, LoginActivity::class.java))
    }

    fun updatePhone() {
        // Spaces are stripped from the phone and + from the area code, so +86 and 555 1234 are
        // sent as 86 and 5551234.
        val phoneNumber = getView<AppCompatEditText>(R.id.et_phone).text.toString().trim().replace(" ", "")
        val areaCode = getView<TextView>(R.id.select_phone_number).text.toString().replace("+", "")
        val smsCode = getView<AppCompatEditText>(R.id.et_sms_code).text.toString().trim()
        val userId = SpUtils.getString(PrefKeys.USER_ID)
        val lang = LanguageUtil.getLanguage(MyApplication.getAppContext())
        val url = ApiClient.apiUrl + "/odms/api/account/updatephoneNew"

        // userId comes from preferences, not the form, and is sent even when the stored value is
        // empty.
        val bodyMap = mapOf(
                "areaCode" to areaCode,
                "code" to smsCode,
                "phone" to phoneNumber,
                "userId" to userId
        )

        val json = GsonUtils.toJson(bodyMap)
        val requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)

        // authMode is set on the shared ApiClient right before each request; both requests in this
        // class use 1.
        ApiClient.authMode = 1
        ApiClient.getInstance().apiService.postWithParamsRequestBody(lang, url, requestBody)
            .compose(RxSchedulers.transformer(MyApplication.getAppContext()))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                // Only code 200 counts as success and moves on to onPhoneChanged with the same
                // normalised phone and area code; any other code shows the server message and
                // leaves the screen open.
                override fun handleResult(result: BaseModels<Any>) {
                    if (result.code == 200) {
                        ToastUtils.show(R.string.errcode_success)
                        onPhoneChanged("local:$phoneNumber:$areaCode")
                    } else {
                        ToastUtils.show(result.message)
                    }
                }

                override fun handleErrorMessage(msg: String?) {
                    ToastUtils.show(msg)
                }
            })
    }

    fun sendSmsCode() {
        // Normalised exactly as in updatePhone, so the code is requested for the same number that
        // is later submitted.
        val areaCode = getView<TextView>(R.id.select_phone_number).text.toString().replace("+", "")
        val mobile = getView<AppCompatEditText>(R.id.et_phone).text.toString().trim().replace(" ", "")
        // The query sends the area code the selector shows and the mobile number as typed, with
        // spaces removed.
        val url = "${ApiClient.apiUrl}/odms/common/updatephone/phonecodeNew?areaCode=${URLEncoder.encode(areaCode, "UTF-8")}&mobile=${URLEncoder.encode(mobile, "UTF-8")}"

        ApiClient.authMode = 1
        ApiClient.getInstance().apiService.getStatus(url)
            .compose(RxSchedulers.transformer(this))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                // The countdown starts only on 200, but the server message is shown in both cases.
                override fun handleResult(result: BaseModels<Any>) {
                    if (result.code == 200) {
                        startCountdown()
                    }
                    ToastUtils.show(result.message)
                }

                // Without a connection the no-network banner is shown instead of a toast; with
                // one, a null message shows nothing.
                override fun handleErrorMessage(msg: String?) {
                    if (!NetworkUtils.isConnected()) {
                        getView<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                    } else {
                        msg?.let { ToastUtils.show(it) }
                    }
                }
            })
    }


    /**
     * Builds a new dialog and Captcha view on each press, and the listener below closes over this
     * particular dialog and captcha.
     */
    fun showCaptchaDialog() {
        val viewDialog = LayoutInflater.from(this)
                .inflate(R.layout.include_captcha_view, null)
        val dialog = Dialog(this, R.style.DialogTheme)
        dialog.setContentView(viewDialog)
        val captcha: Captcha = viewDialog.findViewById(R.id.captCha)
        viewDialog.findViewById<ImageView>(R.id.ic_close).setOnClickListener(DismissDialogListener(dialog))
        captcha.maxFailedCount = 3
        captcha.setCaptchaListener(object : Captcha.CaptchaListener {
            override fun onFailed(failedCount: Int): String {
                // Picks one of 12 images for the next attempt; 1 falls to the else branch, so each
                // image can come up, including the one just failed.
                val randomIndex = (1..12).random()
                val bitmapId = when (randomIndex) {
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
                captcha.setBitmap(bitmapId)
                // Remaining chances are maxFailedCount minus failedCount, for example 3 - 1 = 2
                // after the first failure.
                Toast.makeText(
                        this@ChangePhoneActivity,
                        "验证失败，您还有" + (captcha.maxFailedCount - failedCount) + "次机会",
                        Toast.LENGTH_SHORT
                )
                    .show()
                captcha.reset(false)
                return "验证失败"
            }

            // Closes the dialog without sending a code; pressing send again builds a new dialog
            // and captcha.
            override fun onMaxFailed(): String {
                Toast.makeText(this@ChangePhoneActivity, "验证超过次数，你的帐号被封锁", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                return "可以走了"
            }

            // Dismisses first, then requests the SMS code, then resets the captcha.
            override fun onAccess(elapsedTime: Long): String {
                dialog.dismiss()
                sendSmsCode()
                captcha.reset(true)
                return "验证通过"
            }
        })
        val dialogWindow = dialog.window
        // The dialog is shown only inside this check, so without a window nothing appears.
        if (dialogWindow != null) {
            dialogWindow.decorView.setPadding(0, 0, 0, 0)
            val layoutParams = dialogWindow.attributes
            // Full width and centred, with decor padding removed so the content spans the screen
            // edge to edge.
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT
            layoutParams.gravity = Gravity.CENTER
            dialogWindow.setWindowAnimations(R.style.main_menu_animStyle)
            dialogWindow.attributes = layoutParams
            dialog.show()
        }

    }

    /**
     * Holds the dialog it closes, so one instance serves one dialog.
     */
    class DismissDialogListener(private val dialog: Dialog) : View.OnClickListener {
        override fun onClick(v: View) {
            dialog.dismiss()
        }
    }


    /**
     * Generic only in form: apply casts its input to Long and its result to R, so it must be used
     * with Long in and Long out, as startCountdown does; with initial 60, tick 5 maps to 55.
     */
    private class CountdownMapper<T : Any, R>(private val initial: Long) : Function<T, R> {

        fun computeRemaining(elapsed: Long): Long = initial - elapsed

        @Suppress("UNCHECKED_CAST")
        override fun apply(t: T): R = computeRemaining(t as Long) as R
    }

    /**
     * Counts down from 60: interval emits 0..60 and the mapper turns each into 60 - n, so the
     * button shows 60, 59, ... 1 and at 60 s onComplete restores the send label. The first tick
     * fires at once because the initial delay is 0.
     */
    fun startCountdown() {
        // doOnSubscribe disables the send button before the first value arrives, and the
        // subscription joins compositeDisposable, shared with the two request observers.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(61)
                .map(CountdownMapper<Long, Long>(60))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { getView<Button>(R.id.stb_send_sms).isEnabled = false }
                .subscribe(object : Observer<Long> {
                    override fun onSubscribe(d: Disposable) {
                        compositeDisposable.add(d)
                    }

                    override fun onNext(t: Long) {
                        updateCountdown(t)
                    }

                    override fun onError(e: Throwable) {}
                    override fun onComplete() {
                        // The button is re-enabled and its label restored only here, after the
                        // last tick.
                        getView<Button>(R.id.stb_send_sms).isEnabled = true
                        getView<Button>(R.id.stb_send_sms).text = StringUtils.getString(R.string.login_send_sms_code)
                    }

                    private fun updateCountdown(value: Long) {
                        getView<Button>(R.id.stb_send_sms).text = value.toString()
                    }
                })
    }



    /**
     * Views are looked up once per id and then reused; the cast trusts the caller's type argument,
     * so asking for an id with the wrong V fails where the result is used, not inside getView.
     */
    private var viewCache = HashMap<Int, View>()
    fun <V : View> getView(@IdRes id: Int): V {
        return viewCache.getOrPut(id) { findViewById<V>(id) } as V
    }
}
