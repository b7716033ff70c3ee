/*
 * Handles the image upload response. A 200 code stores the returned key, URL and id as a
 * JSON-style string in ApiClient.faceUploadResult and closes the activity, while any other code
 * toasts the server message. Errors hide the progress bar and reset ApiClient.authMode to 0, and
 * completion always resets authMode.
 */
package com.meltatec.CPC.activity

import android.app.Activity
import android.view.View
import android.widget.ProgressBar

import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.model.PictureModel
import com.meltatec.CPC.utlis.NetworkUtils

import app.api.ApiClient
import app.bootstrap.ToastUtils
import app.bootstrap.SpUtils

import io.reactivex.disposables.CompositeDisposable

import kotlin.jvm.internal.Ref

class FaceUploadObserver(val activity: Activity, private val bar: ProgressBar, val disposable: Ref.ObjectRef<CompositeDisposable>, disposables: CompositeDisposable?) :
    BaseObserver<BaseModels<PictureModel>>(disposables) {

    override fun handleResult(response: BaseModels<PictureModel>) {
        if (response.code == 200) {//请求成功
            val info = response.datas
            ApiClient.faceUploadResult =
                "{\"ossKey\":\"" + info?.ossKey + "\",\"ossUrl\":\"" + info?.ossUrl + "\",\"id\":\"" + info?.id + "\"}"
            ToastUtils.show("上传成功")
            activity.finish()
        } else {
            ToastUtils.show("返回码非200" + response.message)

        }

        bar.visibility = View.GONE//中断圈取消
    }

    override fun onComplete() {
        // Only when the photo selection status reads 成功 does completion clear the three stored ids
        // that FaceUploadFunction adds and dispose the shared container held in the ref.
        if (PhotoSelectActivity.photoselect.getStatus() == "成功") {
            bar.visibility = View.GONE//中断圈取消
            ToastUtils.show("上传成功")
            SpUtils.putString("orgId", "")
            SpUtils.putString("appCode", "")
            SpUtils.putString("memberId", "")
            disposable.element.dispose()
        }
        ApiClient.authMode = 0
    }

    override fun handleErrorMessage(message: String) {
        // Connectivity is checked in both branches, so the message text only changes the toast
        // when the network is up.
        if (message != "") {
            if (!NetworkUtils.isConnected()) {
                ToastUtils.show("网路状况太差，请检查网络后重试\n上传失败")
            } else {
                ToastUtils.show("请求失败，服务器响应异常")
            }
        } else {
            if (!NetworkUtils.isConnected()) {
                ToastUtils.show("网路状况太差，请检查网络后重试\n上传失败")
            } else {
                ToastUtils.show("图片上传失败")
            }

        }

        bar.visibility = View.GONE//中断圈取消
        ApiClient.authMode = 0
    }
}
