/*
 * Lets the user confirm their password before moving on to ChangePhoneActivity. The password field
 * starts in plain text with the eye toggle selected. Each edit re-enables or disables the next
 * button and shows or hides the clear icon. Tapping next trims the text and sends it with the
 * stored user id to a check endpoint. A 200 code saves the password and opens the next page, and
 * any other result shows a toast and leaves the user here.
 */
package com.meltatec.CPC.activity

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.EditTextWatcher
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StatusBarUtils
import app.bootstrap.ToastUtils
import com.meltatec.CPC.MyApplication
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.view.StateButton
import java.net.URLEncoder

/**
 * The activity is the click listener for all four clickable views, and onClick tells them apart by
 * view id.
 */
class ValidatePasswordActivity : BaseActivity(), View.OnClickListener {
    override fun getLayoutId(): Int {
        return R.layout.activity_validate_password
    }

    override fun initView() {
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarDarkMode(this, true, false)
        findViewById<ImageView>(R.id.vp_iv_back).setOnClickListener(this)
        findViewById<StateButton>(R.id.vp_next).setOnClickListener(this)
        findViewById<ImageView>(R.id.vp_remove_phone).setOnClickListener(this)
        findViewById<ImageView>(R.id.vp_password_yes).setOnClickListener(this)
        // Starting selected matches the plain-text transformation set on the next line, so the
        // toggle and the field agree from the first frame.
        findViewById<ImageView>(R.id.vp_password_yes).isSelected = true
        findViewById<AppCompatEditText>(R.id.vp_et_password).transformationMethod =
            HideReturnsTransformationMethod.getInstance()
        findViewById<AppCompatEditText>(R.id.vp_et_password).addTextChangedListener(object : EditTextWatcher(
            findViewById<AppCompatEditText>(R.id.vp_et_password), 3
        ) {
            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                // The length counts trimmed text, so "  abc12 " has 8 characters but counts as 5
                // and keeps the button disabled.
                val length = findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString().trim().length
                // The next button is enabled only once the password has at least 6 characters
                if (length >= 6) {
                    findViewById<StateButton>(R.id.vp_next).normalBackgroundColor =
                        (resources.getColor(R.color.colorPrimaryDark))
                    findViewById<StateButton>(R.id.vp_next).pressedBackgroundColor =
                        (resources.getColor(R.color.colorPrimaryDark))
                    findViewById<StateButton>(R.id.vp_next).isEnabled = true
                } else {
                    findViewById<StateButton>(R.id.vp_next).normalBackgroundColor =
                        (resources.getColor(R.color.b5ddff))
                    findViewById<StateButton>(R.id.vp_next).pressedBackgroundColor =
                        (resources.getColor(R.color.b5ddff))
                    findViewById<StateButton>(R.id.vp_next).isEnabled = false
                }
                // This also uses the trimmed length, so input made only of spaces hides the clear
                // icon even though the field is not empty.
                findViewById<ImageView>(R.id.vp_remove_phone).visibility =
                    if (findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString().trim().length <= 0) View.INVISIBLE else View.VISIBLE
            }
        })
    }

    override fun initData() {
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.vp_iv_back -> closePage()
            R.id.vp_remove_phone -> {
                // Clearing the text also fires the watcher, which disables the next button because
                // the length drops to 0.
                findViewById<AppCompatEditText>(R.id.vp_et_password).setText("")
                findViewById<ImageView>(R.id.vp_remove_phone).visibility = View.INVISIBLE
            }
            R.id.vp_password_yes -> {
                // Selected means visible: HideReturnsTransformationMethod shows the characters and
                // PasswordTransformationMethod masks them.
                findViewById<ImageView>(R.id.vp_password_yes).isSelected =
                    !findViewById<ImageView>(R.id.vp_password_yes).isSelected
                if (findViewById<ImageView>(R.id.vp_password_yes).isSelected) findViewById<EditText>(R.id.vp_et_password).transformationMethod =
                    HideReturnsTransformationMethod.getInstance() else findViewById<EditText>(R.id.vp_et_password).transformationMethod =
                    PasswordTransformationMethod.getInstance()
                // This puts the caret back at the end of the text after the transformation method
                // is swapped.
                findViewById<EditText>(R.id.vp_et_password).setSelection(findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString().length)
            }
            R.id.vp_next -> {
                val password = findViewById<AppCompatEditText>(R.id.vp_et_password).text.toString()
                // The trimmed value is what gets checked and later stored, consistent with the
                // trimmed length the watcher uses to enable this button.
                checkPassword(password.trim())

            }
        }
    }


    fun checkPassword(password: String) {
        // The user id comes from preferences and is added to the query unencoded.
        val userId = SpUtils.getString(PrefKeys.USER_ID)

        // Only the password is URL-encoded, so characters such as & or + in it cannot split or
        // alter the query string.
        val url = "${ApiClient.apiUrl}/odms/api/account/checkpassword?password=${URLEncoder.encode(password, "UTF-8")}&userId=$userId"
        // This sets authMode on the shared ApiClient before the service call is made.
        ApiClient.authMode = 1
        ApiClient.getInstance().apiService.getStatus(url)
            .compose(RxSchedulers.transformer(MyApplication.getAppContext()))
            .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                override fun handleResult(data: BaseModels<Any>) {
                    // Only code 200 counts as success. Any other code shows the server's message,
                    // and the user stays on this page.
                    if (data.code == 200) {
                        // The password is saved under PrefKeys.PASSWORD before navigation starts.
                        SpUtils.putString(PrefKeys.PASSWORD, password)
                        ActivityJumpUtils.startActivity(this@ValidatePasswordActivity, ChangePhoneActivity::class.java)
                    } else {
                        ToastUtils.show(data.message)
                    }
                }

                // Failures that never produce a response model arrive here, and the message may be
                // null.
                override fun handleErrorMessage(msg: String?) {
                    ToastUtils.show(msg)
                }
            })
    }

    /**
     * The back icon closes this page through closePage.
     */
    fun closePage() {
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

}
