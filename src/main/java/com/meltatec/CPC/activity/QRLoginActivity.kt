/*
 * Confirms a QR-code login screen with a confirm button, a cancel text and a close icon.
 * Confirming sends the URL passed in the PrefKeys.QR_LOGIN_CODE extra to the API through
 * getStatus. ApiClient.loginStatus is set to 1 while the request runs, and every LoginObserver
 * callback sets it back to 0 before showing a toast.
 */
package com.meltatec.CPC.activity

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.PrefKeys
import app.bootstrap.StatusBarUtils
import app.bootstrap.ToastUtils

import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

class QRLoginActivity : BaseActivity() {

    /**
     * Created lazily by findCachedView; maps view ids to their looked-up views.
     */
    private var viewCache: HashMap<Int, View?>? = null

    override fun initViews() {
        //设置状态栏黑色字体图标，
        StatusBarUtils.setStatusBarColor(this, R.color.status_text)
        StatusBarUtils.setStatusBarDarkMode(this, true, false)
        val loginButton = findCachedView(R.id.qr_login_confirm) as Button
        loginButton.setOnClickListener { login() }

        // 取消登录
        val cancelTextView = findCachedView(R.id.qr_login_cancel) as TextView
        cancelTextView.setOnClickListener { closeActivity() }
        // 关闭
        val closeImageView = findCachedView(R.id.qr_login_exit) as ImageView
        closeImageView.setOnClickListener { closeActivity() }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_qr_login
    }

    override fun onLoadData() {

    }

    private fun login() {
        // 解析二维码
        val qrLoginUrl = intent.extras?.getString(PrefKeys.QR_LOGIN_CODE)

        // Without the extra, tapping confirm does nothing and the screen stays open.
        if (qrLoginUrl != null) {
            ApiClient.loginStatus = 1
            ApiClient.getInstance()
                    .apiService
                    .getStatus(qrLoginUrl)
                    .compose<BaseModels<Any>>(RxSchedulers.transformer(this))
                    .subscribe(LoginObserver(compositeDisposable, this))
        }
    }

    /**
     * A nested, not inner, class, so it reaches the screen only through the activity passed in;
     * the activity's compositeDisposable is handed to BaseObserver.
     */
    private class LoginObserver internal constructor(disposable: CompositeDisposable, private val activity: QRLoginActivity) : BaseObserver<BaseModels<Any>>(disposable) {

        override fun onError(e: Throwable) {
            ApiClient.loginStatus = 0
            ToastUtils.show(activity.resources.getString(R.string.login_failure))
        }

        /**
         * Only a code of 200 counts as success, yet the screen closes on either outcome; the error
         * callbacks below leave it open.
         */
        override fun handleResult(data: BaseModels<Any>) {
            ApiClient.loginStatus = 0
            if (data.code == 200) {
                ToastUtils.show(activity.resources.getString(R.string.login_success))
            } else {
                ToastUtils.show(activity.resources.getString(R.string.login_failure))
            }
            activity.closeActivity()
        }

        override fun handleErrorMessage(errorMessage: String) {
            ApiClient.loginStatus = 0
            ToastUtils.show(activity.resources.getString(R.string.login_failure))
        }

        override fun showError(reason: BaseObserver.ExceptionReason) {
            ApiClient.loginStatus = 0
            ToastUtils.show(activity.resources.getString(R.string.login_failure))
        }
    }

    private fun closeActivity() {
        finish()
    }

    /**
     * A null result from findViewById is stored but fails the null check, so a missing id is
     * looked up again on every call.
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
