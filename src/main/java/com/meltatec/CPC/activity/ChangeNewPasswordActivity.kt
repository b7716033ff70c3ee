/*
 * Screen where the user types a new password twice and submits it to the server. Two text watchers
 * keep each field's clear icon in step with its content and enable the done button only while both
 * trimmed fields have at least 6 characters. On done, onClick compares the two trimmed entries and
 * calls resetPassword only if they match. resetPassword posts the stored user id, the new password
 * and a Basic authorization value to the password-change endpoint. On a 200 reply it saves the new
 * password to preferences and closes the screen; other replies and errors are shown as toasts.
 */
package com.meltatec.CPC.activity

import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatEditText

import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.EditTextWatcher
import app.bootstrap.LanguageUtil
import app.bootstrap.PrefKeys
import app.bootstrap.GsonUtils
import app.bootstrap.SpUtils
import app.bootstrap.StatusBarUtils
import app.bootstrap.ToastUtils

import com.meltatec.CPC.MyApplication
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.view.StateButton

import okhttp3.MediaType
import okhttp3.RequestBody

import kotlin.text.Charsets

class ChangeNewPasswordActivity : BaseActivity(), View.OnClickListener {

    override fun getLayoutId(): Int = R.layout.activity_change_new_password

    /**
     * Routes the done button, both clear icons and the back arrow to onClick, then attaches the
     * watchers that drive the button state.
     */
    override fun initView() {
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarDarkMode(this, true, false)
        findViewById<StateButton>(R.id.stb_done).setOnClickListener(this)
        findViewById<ImageView>(R.id.new_pass_remove).setOnClickListener(this)
        findViewById<ImageView>(R.id.new_pass_remove_con).setOnClickListener(this)

        findViewById<ImageView>(R.id.iv_back).setOnClickListener(this)

        val psd1 = findViewById<EditText>(R.id.new_pass_et)
        psd1.addTextChangedListener(object : EditTextWatcher(findViewById<AppCompatEditText>(
            com.meltatec.CPC.R.id.new_pass_et), 3) {
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                super.onTextChanged(p0, p1, p2, p3)
                val removeIcon = findViewById<ImageView>(R.id.new_pass_remove)
                removeIcon.visibility =
                    if (findViewById<AppCompatEditText>(R.id.new_pass_et).text.toString().trim().isNotEmpty()) View.VISIBLE else View.INVISIBLE
                // The button needs both fields to be long enough. For example, "abc123" and
                // "abc12" leave it disabled with the light colour, and one more character in the
                // second field enables it. Whether the two entries match is checked only in
                // onClick.
                if (findViewById<AppCompatEditText>(R.id.new_pass_et).text.toString().trim().length >= 6 &&
                    findViewById<AppCompatEditText>(R.id.new_pass_et_con).text.toString().trim().length >= 6) {
                    findViewById<StateButton>(R.id.stb_done)
                        .setNormalBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    findViewById<StateButton>(R.id.stb_done)
                        .setPressedBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    findViewById<StateButton>(R.id.stb_done).isEnabled = true;
                } else {
                    findViewById<StateButton>(R.id.stb_done)
                        .setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    findViewById<StateButton>(R.id.stb_done)
                        .setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    findViewById<StateButton>(R.id.stb_done).isEnabled = false;
                }
            }
        })

        val psd2 = findViewById<EditText>(R.id.new_pass_et_con)
        psd2.addTextChangedListener(object : EditTextWatcher(findViewById<AppCompatEditText>(
            com.meltatec.CPC.R.id.new_pass_et_con), 3) {
            override fun onTextChanged(p0: CharSequence, p1: Int, p2: Int, p3: Int) {
                super.onTextChanged(p0, p1, p2, p3)
                val removeIcon =
                    findViewById<ImageView>(R.id.new_pass_remove_con)
                removeIcon.visibility =
                    if (findViewById<AppCompatEditText>(R.id.new_pass_et_con).text.toString().trim().isNotEmpty()) View.VISIBLE else View.INVISIBLE
                // Repeats the first watcher's rule, so typing in either field can enable or
                // disable the button.
                if (findViewById<AppCompatEditText>(R.id.new_pass_et).text.toString().trim().length >= 6 &&
                    findViewById<AppCompatEditText>(R.id.new_pass_et_con).text.toString().trim().length >= 6) {
                    findViewById<StateButton>(R.id.stb_done)
                        .setNormalBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    findViewById<StateButton>(R.id.stb_done)
                        .setPressedBackgroundColor(resources.getColor(R.color.colorPrimaryDark))
                    findViewById<StateButton>(R.id.stb_done).isEnabled = true;
                } else {
                    findViewById<StateButton>(R.id.stb_done)
                        .setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    findViewById<StateButton>(R.id.stb_done)
                        .setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    findViewById<StateButton>(R.id.stb_done).isEnabled = false;
                }
            }
        })
    }

    /**
     * Nothing is loaded up front; the screen works only from what the user types.
     */
    override fun initData() {

    }

    override fun onClick(p0: View) {
        when (p0.id) {
            R.id.iv_back -> {
                finish()
            }
            R.id.new_pass_remove -> {
                // Setting empty text fires this field's watcher, which also disables the button
                // because the field now has fewer than 6 characters.
                findViewById<AppCompatEditText>(R.id.new_pass_et).setText("")
                val removeIcon = findViewById<ImageView>(R.id.new_pass_remove)
                removeIcon.visibility = View.INVISIBLE
            }
            R.id.new_pass_remove_con -> {
                findViewById<AppCompatEditText>(R.id.new_pass_et_con).setText("")
                val removeIcon = findViewById<ImageView>(R.id.new_pass_remove_con)
                removeIcon.visibility = View.INVISIBLE
            }
            R.id.stb_done -> {
                val pwd1 = findViewById<AppCompatEditText>(R.id.new_pass_et).text.toString().trim()
                val pwd2 = findViewById<AppCompatEditText>(R.id.new_pass_et_con).text.toString().trim()
                // Both entries are trimmed before the comparison, so entries that differ only in
                // leading or trailing spaces count as equal. On a mismatch no request is sent.
                if (!pwd1.equals(pwd2)) {
                    ToastUtils.show(R.string.login_password_not_equal);
                    return;
                }
                resetPassword(pwd1);
            }
        }
    }

    fun resetPassword(pwd: String) {
        // The password that is sent, and later saved, is read again from the first field and
        // trimmed.
        val pwd1 = findViewById<AppCompatEditText>(R.id.new_pass_et).text.toString().trim()
        val apiUrl: String = StringBuilder()
            .append(ApiClient.apiUrl)
            .append("/usercenter/api/authenticate/modifypwdNew")
            .toString()
        val language = LanguageUtil.getLanguage(MyApplication.getAppContext())

        val userId = SpUtils.getString(PrefKeys.USER_ID)

        // The fixed string is Base64-encoded and travels inside the JSON body as "Basic
        // <encoded>", not as an HTTP header.
        val authorization = "CLIENT_ID:CLIENT_SECRET"
        val base64 = Base64.encode(authorization.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
        val encodeMsg: String = base64.toString(charset = Charsets.UTF_8)

        val json: String = GsonUtils.toJson(
            mapOf(
                "userId" to userId,
                "newPwd" to pwd1,
                "authorization" to "Basic $encodeMsg"
            )
        )

        // The body is the JSON map above, labelled as UTF-8 JSON.
        val body: RequestBody =
            RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json)

        // Set on the shared ApiClient before this request is issued.
        ApiClient.authMode = 1
        ApiClient.getInstance()
            .apiService
            .postWithParamsRequestBody(language, apiUrl, body)
            .compose(RxSchedulers.transformer(MyApplication.getAppContext()))
            .subscribe(
                object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                    override fun handleResult(data: BaseModels<Any>) {
                        // Only code 200 counts as success. The stored PASSWORD is replaced with
                        // the new value so that later reads see it, and then the screen closes.
                        if (data.code == 200) {
                            SpUtils.putString(PrefKeys.PASSWORD, pwd1)
                            ToastUtils.show("修改密码成功")
                            finish()
                        } else {
                            // A non-200 reply keeps the screen open and shows the server's
                            // message.
                            ToastUtils.show(data.message)
                        }
                    }

                    // Errors that BaseObserver reports arrive here and are shown as they are; the
                    // message is nullable.
                    override fun handleErrorMessage(message: String?) {
                        ToastUtils.show(message)
                    }
                }
            )
    }
}
