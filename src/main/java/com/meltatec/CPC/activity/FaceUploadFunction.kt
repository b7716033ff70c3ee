package com.meltatec.CPC.activity

import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.model.PictureModel

import app.api.HttpsManager

import app.bootstrap.SpUtils

import f.a.k_2
import f.a.z.o

import h.d0

/**
 * Maps upload parameters to the picture-upload request, adding the stored organization, app and
 * member ids before the call.
 */
class FaceUploadFunction(private val path: String, private val part: d0.b_2) : o<FaceUploadParams, k_2<BaseModels<PictureModel>>> {

    override fun apply(t: FaceUploadParams): k_2<BaseModels<PictureModel>> {
        // These keys are written into the caller's map, so the same map is changed in place and
        // any earlier values under them are replaced.
        t.put("orgId", SpUtils.getString("orgId"))
        t.put("appCode", SpUtils.getString("appCode"))
        t.put("memberId", SpUtils.getString("memberId"))
        return HttpsManager.getInstance().apiService.uploadPicture(this.path, HttpsManager.camera, part, t)
    }
}
