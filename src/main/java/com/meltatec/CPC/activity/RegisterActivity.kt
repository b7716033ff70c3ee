/*
 * Is the first step of registration: the user enters a mobile number, may pick a country area code
 * in MobileNumberSelectionActivity, and taps next to ask the server whether the number can be
 * activated. A 200 answer moves on to VerificationCodeAndPasswordActivity with the area code and
 * number; the phone-exists code and other codes only show a toast. The area code label is refilled
 * from SpUtils in onResume, so a stored choice shows up whenever this screen returns. All views
 * are reached through findCachedView.
 */
package com.meltatec.CPC.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.EditTextWatcher
import app.bootstrap.LanguageUtil
import app.bootstrap.RegexUtils
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StatusBarUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils

import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.view.StateButton

import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap

class RegisterActivity : BaseActivity(), View.OnClickListener {
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Response code that verifyMobile treats as the number already being registered; it is read
     * through getPhoneExistCode.
     */
    internal val phoneExistCode = 6007

    /**
     * The code and name lists are handed to the picker as "countryCodeSum" and "countryNameSum";
     * the lengths list is indexed by the stored MOBILE_CODE_COUNTRY position, which defaults to 0.
     */
    private val countryCodes = ArrayList<String>()
    private val countryNames = ArrayList<String>()
    private val countryPhoneLengths = ArrayList<Int>();


    override fun getLayoutId(): Int {
        return R.layout.activity_register
    }


    override fun onLoadData() {

    }

    override fun initViews() {
        //设置状态栏黑色字体图标，
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarDarkMode(this, true, false)
        (findCachedView(R.id.rs_stb_next) as StateButton).setOnClickListener(this)
        (findCachedView(R.id.rs_iv_remove_phone) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.rs_iv_back) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.rs_iv_user) as AppCompatEditText).addTextChangedListener(object : EditTextWatcher(findCachedView(R.id.rs_iv_user) as AppCompatEditText, 3, findCachedView(R.id.rs_iv_remove_phone) as ImageView) {
            // After the base watcher has run, switches the leading icon to the inactive phone
            // picture when the field is empty and to the active one otherwise.
            override fun afterTextChanged(s: Editable) {
                super.afterTextChanged(s)
                if ((findCachedView(R.id.rs_iv_user) as AppCompatEditText).text.toString() == ""
                        || (findCachedView(R.id.rs_iv_user) as AppCompatEditText).text == null) {
                    val drawableOne = resources.getDrawable(R.drawable.ic_phonenumber_de)
                    drawableOne.setBounds(0, 0, drawableOne.minimumWidth, drawableOne.minimumHeight) // 设置边界
                    (findCachedView(R.id.rs_et_start_pic) as ImageView).setImageDrawable(drawableOne);
                } else {
                    val drawableTwo = resources.getDrawable(R.drawable.ic_phonenumber_ac)
                    drawableTwo.setBounds(0, 0, drawableTwo.minimumWidth, drawableTwo.minimumHeight) // 设置边界
                    (findCachedView(R.id.rs_et_start_pic) as ImageView).setImageDrawable(drawableTwo);
                }

            }

            // Disables the next button and gives it the b5ddff colour while the field is empty, so
            // the rs_stb_next branch of onClick only runs with some text typed; spaces alone still
            // enable it.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                if ((findCachedView(R.id.rs_iv_user) as AppCompatEditText).text.toString() == "") {
                    (findCachedView(R.id.rs_stb_next) as StateButton).setNormalBackgroundColor(resources.getColor(R.color.b5ddff))
                    (findCachedView(R.id.rs_stb_next) as StateButton).setPressedBackgroundColor(resources.getColor(R.color.b5ddff))
                    (findCachedView(R.id.rs_stb_next) as StateButton).isEnabled = false
                } else {
                    (findCachedView(R.id.rs_stb_next) as StateButton).setNormalBackgroundColor(resources.getColor(R.color.colorPrimary))
                    (findCachedView(R.id.rs_stb_next) as StateButton).setPressedBackgroundColor(resources.getColor(R.color.colorPrimary))
                    (findCachedView(R.id.rs_stb_next) as StateButton).isEnabled = true
                }
            }
        })

        (findCachedView(R.id.rs_select_pic) as ImageView).setOnClickListener(this)
        (findCachedView(R.id.rs_select_phone_number) as TextView).setOnClickListener(this)
        // With no saved choice or "system", the logo follows the device language, showing
        // logo_slogan for any language containing "zh"; other saved values leave the layout's logo
        // as it is.
        when (SpUtils.getString("morelang")) {
            "", "system" ->
                if (LanguageUtil.getLanguage(this).contains("zh")) {
                    (findCachedView(R.id.rs_iv_logo) as ImageView).setImageResource(R.drawable.logo_slogan)
                } else {
                    (findCachedView(R.id.rs_iv_logo) as ImageView).setImageResource(R.drawable.im_logoslogan)
                }
            "english" -> (findCachedView(R.id.rs_iv_logo) as ImageView).setImageResource(R.drawable.im_logoslogan)
            "chinese" -> (findCachedView(R.id.rs_iv_logo) as ImageView).setImageResource(R.drawable.logo_slogan)
        }

    }

    fun getPhoneExistCode(): Int {
        return this.phoneExistCode
    }

    override fun onClick(view: View) {
        when (view.id) {
            R.id.rs_iv_back//关闭
            -> finish()
            R.id.rs_iv_remove_phone//删除手机号
            -> {
                (findCachedView(R.id.rs_iv_user) as AppCompatEditText).setText("")
                val ivRemovePhone = findCachedView(R.id.rs_iv_remove_phone) as ImageView
                ivRemovePhone.visibility = View.GONE
            }
            R.id.rs_select_pic,
            R.id.rs_select_phone_number -> {


                // Both lists go to the picker in one bundle; the picker is not given the lengths
                // list.
                var bundle: Bundle = Bundle();
                var intentMobile: Intent = Intent(this, MobileNumberSelectionActivity::class.java);
                bundle.putStringArrayList("countryCodeSum", this.countryCodes);
                bundle.putStringArrayList("countryNameSum", this.countryNames);
                intentMobile.putExtras(bundle);
                startActivity(intentMobile);
            }
            R.id.rs_stb_next //下一步
            -> {
                val mobile = (findCachedView(R.id.rs_iv_user) as AppCompatEditText).text.toString()
                // Trimmed so spaces around the number do not affect the checks or the request.
                val phoneNo = mobile.trim()
                if (!StringUtils.isEmpty(phoneNo) && RegexUtils.isMobileNumber(phoneNo) && countryPhoneLengths.size > 0) {
                    // Only an over-long number for the selected country stops here, e.g. 12 digits
                    // when the stored length is 11; in every other case, including an empty
                    // lengths list, the number still reaches verifyMobile.
                    if (phoneNo.length > countryPhoneLengths.get(SpUtils.getInt(PrefKeys.MOBILE_CODE_COUNTRY, 0))) {//按国家来
                        ToastUtils.show(resources.getString(R.string.string_photo_number_login))
                        return
                    }
                }
                // The label holds e.g. "+86"; removing "+" sends "86".
                val areaCode = (findCachedView(R.id.rs_select_phone_number) as TextView).text.toString().replace("+", "")
                verifyMobile(phoneNo, areaCode)
            }


        }
    }

    fun verifyMobile(phoneNo: String, areaCode: String) {
        // Both values are URL-encoded as UTF-8, so areaCode "86" and mobile "123" give
        // "areaCode=86&mobile=123", which is appended to the verify path under ApiClient.apiUrl.
        val parameter = "areaCode=${URLEncoder.encode(areaCode, "UTF-8")}&mobile=${URLEncoder.encode(phoneNo, "UTF-8")}"
        val url = "${ApiClient.apiUrl}/odms/common/member/activate/verify?$parameter"
        ApiClient.getInstance().apiService.getStatus(url)
                .compose(RxSchedulers.transformer(this))
                .subscribe(object : BaseObserver<BaseModels<Any>>(compositeDisposable) {
                    override fun showError(reason: BaseObserver.ExceptionReason) {
                        ToastUtils.show(reason.toString())
                    }

                    // Left empty, so an error message routed here produces no toast.
                    override fun handleErrorMessage(errorMessage: String) {

                    }

                    override fun onError(e: Throwable) {
                        ToastUtils.show(e.localizedMessage)
                    }

                    override fun handleResult(data: BaseModels<Any>) {
                        // The bundle keys "areaCode" and "phoneNo" carry both values to the next
                        // step.
                        if (200 == data.code) {
                            val bundle = Bundle()
                            bundle.putString("areaCode", areaCode)
                            bundle.putString("phoneNo", phoneNo)
                            ActivityJumpUtils.startActivity(this@RegisterActivity, VerificationCodeAndPasswordActivity::class.java, bundle)
                        } else if (getPhoneExistCode() == data.code) {
                            ToastUtils.show(R.string.login_phone_exist)
                        } else {
                            ToastUtils.show(data.message)
                        }
                    }


                })
    }


    override fun onResume() {
        // Runs on every return, including from the picker, and falls back to "+86" when no area
        // code is stored.
        super.onResume()
        (findCachedView(R.id.rs_select_phone_number) as TextView).setText(SpUtils.getString(PrefKeys.MOBILE_AREA_CODE, "+86"));
    }

    /**
     * Caches lookups by id in viewCache, which is created on first use; a null lookup is stored
     * but fails the null check, so it repeats on the next call.
     */
    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
