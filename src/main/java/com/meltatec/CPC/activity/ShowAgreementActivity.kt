/*
 * Decides at launch whether the user must accept the service agreement. When the SHOW_AGREEMENT
 * preference is true or unset, it shows the agreement dialog; when it is false, it goes straight
 * to StartActivity. Either way, any "click2url" extra received at launch is passed on to
 * StartActivity. Agreeing stores false and moves on. Declining opens a second dialog whose
 * positive button returns to the agreement and whose negative button kills the process. The
 * agreement text carries two coloured, tappable ranges that open the service agreement and privacy
 * policy pages in WebviewAgreementActivity.
 */
package com.meltatec.CPC.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Process
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import app.api.ApiClient
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.PrefKeys
import app.bootstrap.LanguageUtil
import app.bootstrap.SpUtils
import app.bootstrap.StringUtils
import com.meltatec.CPC.utils.dialog.CommonDialog

/**
 * @Description: 打开应用黑夜是否同意协议界面
 * 并且有判断请求码请求url
 */
class ShowAgreementActivity : BaseActivity() {
    /**
     * 用来判断是否展示协议界面
     */
    private var showAgreement = true

    /**
     * 参数，请求码的url问题
     */
    private var clickUrl: String? = null


    override fun initData() {

        // Defaults to true, so the dialog shows whenever no value has been stored.
        showAgreement = SpUtils.getBoolean(PrefKeys.SHOW_AGREEMENT, true)
    }

    override fun initListeners() {
        if (showAgreement) {
            showAgreementDialog()
        } else {
            // This replaces the activity's own intent with one for StartActivity. After this, the
            // launch intent can no longer be read through intent.
            intent = Intent(this, StartActivity::class.java)
            if (clickUrl != null) {
                this.intent.putExtra("click2url", clickUrl)
            }
            startActivity(this.intent)
            finish()
        }
    }

    private fun buildAgreementText(): SpannableStringBuilder {
        val dialogMessage = this.resources.getString(R.string.dialog_message)
        // The "morelang" preference chooses which set of span offsets is used. When it is empty, a
        // device language containing "zh" selects "chinese" and anything else selects "english".
        // Any value other than "english" uses the Chinese offsets.
        var moreLang = SpUtils.getString("morelang")

        if (StringUtils.isEmpty(moreLang)) {
            val language = LanguageUtil.getLanguage(this)
            moreLang = if (language.contains("zh")) {
                "chinese"
            } else {
                "english"
            }
        }


        // File names are appended to ucUrl with no separator added, so ucUrl needs a trailing
        // slash for the results to be pages under it.
        val webUrl: String = ApiClient.ucUrl
        val agreementUrl = webUrl + "agreement.html"
        val policyUrl = webUrl + "privacyPolicy.html"
        val agreementBundle = Bundle()
        val policyBundle = Bundle()
        agreementBundle.putString("webUrl", agreementUrl)
        agreementBundle.putString("title", "服务协议")
        policyBundle.putString("webUrl", policyUrl)
        policyBundle.putString("title", "隐私政策")
        agreementBundle.putBoolean("show", true)
        policyBundle.putBoolean("show", true)
        val builder = SpannableStringBuilder()
        builder.append(dialogMessage)
        val clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                ActivityJumpUtils.startActivity(this@ShowAgreementActivity, WebviewAgreementActivity::class.java, agreementBundle)
            }
        }

        val clickableSpan2: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                ActivityJumpUtils.startActivity(this@ShowAgreementActivity, WebviewAgreementActivity::class.java, policyBundle)
            }
        }
        // The offsets are fixed character positions in dialog_message. If that string changes in
        // either language, the links cover the wrong words, and an end beyond the text length
        // makes setSpan throw an IndexOutOfBoundsException.
        when (moreLang) {
            "english" -> {
                builder.setSpan(clickableSpan, englishAgreementSpanStart, englishAgreementSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(ForegroundColorSpan(Color.parseColor("#580EFF")), englishAgreementSpanStart, englishAgreementSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(clickableSpan2, englishPolicySpanStart, englishPolicySpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(ForegroundColorSpan(Color.parseColor("#580EFF")), englishPolicySpanStart, englishPolicySpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            else -> {
                builder.setSpan(clickableSpan, agreementSpanStart, agreementSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(ForegroundColorSpan(Color.parseColor("#580EFF")), agreementSpanStart, agreementSpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(clickableSpan2, policySpanStart, policySpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                builder.setSpan(ForegroundColorSpan(Color.parseColor("#580EFF")), policySpanStart, policySpanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        return builder
    }

    /**
     * Second-chance dialog shown when the agreement is declined; it loops back to
     * showAgreementDialog or ends the process.
     */
    private fun showDisagreeDialog() {
        val title = this.resources.getString(R.string.dialog_notAgreetitle)
        val disagreeMessage = this.resources.getString(R.string.dialog_notAgree)
        val yesbutton = this.resources.getString(R.string.dialog_notAgreeyesbutton)
        val nobutton = this.resources.getString(R.string.dialog_notAgreenobutton)
        CommonDialog().show(this@ShowAgreementActivity, title, disagreeMessage, yesbutton, nobutton, object : CommonDialog.Callback {
            override fun onPositive() {
                showAgreementDialog()
            }

            override fun onNegative() {
                // Killing the process leaves SHOW_AGREEMENT unchanged, so the agreement dialog
                // appears again on the next launch.
                Process.killProcess(Process.myPid())
            }
        })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_open_click
    }


    private fun showAgreementDialog() {
        val title = this.resources.getString(R.string.dialog_title)
        val yesbutton = this.resources.getString(R.string.dialog_yesbutton)
        val nobutton = this.resources.getString(R.string.dialog_nobutton)
        val message = buildAgreementText()
        CommonDialog().show(this@ShowAgreementActivity, title, message, yesbutton, nobutton, object : CommonDialog.Callback {
            override fun onPositive() {
                Toast.makeText(this@ShowAgreementActivity, R.string.dialog_agreetext, Toast.LENGTH_LONG).show()
                // Written before leaving, so later launches skip the dialog and take the redirect
                // branch in initListeners.
                SpUtils.putBoolean(PrefKeys.SHOW_AGREEMENT, false)
                // Agreeing opens StartActivity with the click2url passed on first launch, as the
                // redirect in initListeners does.
                val startIntent = Intent(this@ShowAgreementActivity, StartActivity::class.java)
                if (clickUrl != null) {
                    startIntent.putExtra(ProcessKey, clickUrl)
                }
                startActivity(startIntent)
                finish()
            }

            override fun onNegative() {
                showDisagreeDialog()
            }
        })
    }

    companion object {
        // Character ranges of the two links inside dialog_message
        private const val agreementSpanStart = 45
        private const val agreementSpanEnd = 51
        private const val policySpanStart = 52
        private const val policySpanEnd = 58
        private const val englishAgreementSpanStart = 144
        private const val englishAgreementSpanEnd = 174
        private const val englishPolicySpanStart = 178
        private const val englishPolicySpanEnd = 206
        /**
         * Extra key read from the incoming intent and written to the intent sent to StartActivity.
         */
        private const val ProcessKey = "click2url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is copied into clickUrl before super.onCreate runs, so it is already set for
        // any setup the base class does there.
        if (intent.getStringExtra(ProcessKey) != null) {
            clickUrl = intent.getStringExtra(ProcessKey)
        }
        super.onCreate(savedInstanceState)
    }
}
