/*
 * Fills a SendCodeParams map with area code, phone and type "0", then returns the GET observable
 * for the given URL and language. It is used as the concatMap step in sendSmsCode, so the
 * parameters are added when the stream runs.
 */
package com.meltatec.CPC.activity

import com.meltatec.CPC.model.BaseModels

import app.api.ApiClient

import io.reactivex.Observable
import io.reactivex.functions.Function

class SendCodeMapper(private val areaCode: String, private val phone: String, private val url: String, private val lang: String) : Function<SendCodeParams, Observable<BaseModels<Any>>> {
    override fun apply(sendCodeParams: SendCodeParams): Observable<BaseModels<Any>> {
        sendCodeParams.put("areaCode", areaCode)
        sendCodeParams.put("phone", phone)
        sendCodeParams.put("type", "0")
        return ApiClient.getInstance().apiService.get(url, lang, sendCodeParams)
    }
}
