/*
 * Maps upload parameters to the image upload request for RxJava chains. Before posting, it writes
 * the stored orgId, appCode and memberId into the passed map itself. It then sends the fixed
 * multipart part to the given path on ApiClient's upload URL.
 */
package com.meltatec.CPC.activity

import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.model.PictureModel

import app.api.ApiClient

import app.bootstrap.SpUtils

import io.reactivex.Observable
import io.reactivex.functions.Function

import okhttp3.MultipartBody

class FaceUploadFunction(private val path: String, private val part: MultipartBody.Part) : Function<FaceUploadParams, Observable<BaseModels<PictureModel>>> {

    override fun apply(t: FaceUploadParams): Observable<BaseModels<PictureModel>> {
        t.put("orgId", SpUtils.getString("orgId"))
        t.put("appCode", SpUtils.getString("appCode"))
        t.put("memberId", SpUtils.getString("memberId"))
        return ApiClient.getInstance().apiService.postUploadImg(this.path, ApiClient.uploadImgUrl, part, t)
    }
}
