/*
 * Obtains a new OAuth token pair and stores it. refreshToken picks a language code and emits an
 * empty parameter map; LoginRequestFunction fills the map and calls the token endpoint;
 * LoginObserver saves both tokens in preferences before invoking the callback. The grant is either
 * a stored password or the saved refresh token.
 */
package com.meltatec.CPC.utlis

import android.content.Context
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.LoginModel
import com.meltatec.CPC.networks.HashMapNull
import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.LanguageUtil
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function

object RequestWorksUtils {


    interface ResultCallback<T> {
        fun onSuccess(loginModel: T)
        fun onError(error: String?)
    }

    fun refreshToken(
        context: Context,
        compositeDisposable: CompositeDisposable,
        isPasswordLogin: Boolean,
        resultCallback: ResultCallback<LoginModel>?
    ) {
        // Maps the saved language choice to a request code: english gives en, chinese and unknown
        // values give zh_CN, and system or empty follows the device language, where a language
        // containing zh gives zh_CN.
        val morelang = when (SpUtils.getString("morelang")) {
            // 英语
            "english" -> "en"
            // 中文
            "chinese" -> "zh_CN"
            // 系统语言
            "system", "" -> {
                if (LanguageUtil.getLanguage(context).contains("zh")) "zh_CN" else "en"
            }
            // 默认中文
            else -> "zh_CN"
        }

        // concatMap runs the token request once for the single emitted map.
        Observable.just(RefreshTokenMap())
            .concatMap(LoginRequestFunction(isPasswordLogin, morelang))
            .compose(RxSchedulers.transformer(context))
            .subscribe(LoginObserver(resultCallback, compositeDisposable, compositeDisposable))
    }

    private class RefreshTokenMap : HashMapNull() {

    }

    private class LoginRequestFunction(
        private val isPasswordLogin: Boolean,
        private val morelang: String
    ) : Function<RefreshTokenMap, Observable<LoginModel>> {

        override fun apply(map: RefreshTokenMap): Observable<LoginModel> {
            if (isPasswordLogin) {
                map.put("grant_type", "password")
                // The username carries its account kind as a prefix: local:<account>, or
                // enterprise:<account>:<code> whenever the login type is anything other than
                // local.
                if (SpUtils.getString(PrefKeys.LOGIN_TYPE) == "local") {
                    map.put("password", SpUtils.getString(PrefKeys.PASSWORD))
                    map.put("username", "local:${SpUtils.getString(PrefKeys.LOCAL_ACCOUNT)}")
                } else {
                    map.put("password", SpUtils.getString(PrefKeys.ENTERPRISE_PASSWORD))
                    map.put("username", "enterprise:${SpUtils.getString(PrefKeys.ENTERPRISE_ACCOUNT)}:${SpUtils.getString(PrefKeys.ENTERPRISE_CODE)}")
                }
            } else {
                map.put("grant_type", "refresh_token")
                map.put("refresh_token", SpUtils.getString(PrefKeys.REFRESH_TOKEN))
            }

            return ApiClient.getInstance().apiService.postOauthToken(morelang, map)
        }

    }

    private class LoginObserver(
        private val resultCallback: ResultCallback<LoginModel>?,
        mCompositeDisposable: CompositeDisposable?,
        disposable: CompositeDisposable?
    ) : BaseObserver<LoginModel>(disposable) {

        /**
         * Tokens are saved before the callback, so code run in onSuccess already reads the new
         * access token from preferences.
         */
        override fun handleResult(loginModel: LoginModel) {
            SpUtils.putString(PrefKeys.REFRESH_TOKEN, loginModel.refresh_token)
            SpUtils.putString(PrefKeys.ACCESS_TOKEN, loginModel.access_token)
            resultCallback!!.onSuccess(loginModel)
        }

        override fun handleErrorMessage(message: String?) {
            resultCallback!!.onError(message)
        }

    }

}
