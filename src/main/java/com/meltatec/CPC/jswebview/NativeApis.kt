package com.meltatec.CPC.jswebview

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.app.common.config.AppConfig
import com.app.common.utils.JsonUtil
import com.app.common.utils.PermissionUtil
import com.app.common.utils.SpUtil
import com.app.common.utils.ToastUtil
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.meltatec.CPC.FaceCertification.FaceCertificateActivity
import com.meltatec.CPC.activity.MyUCropActivity
import com.meltatec.CPC.activity.WebViewActivity
import com.meltatec.CPC.model.LoginModel
import com.meltatec.CPC.model.WebModel
import com.meltatec.CPC.networks.HashMapNull
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.sdk.ValueCallback
import com.yalantis.ucrop.UCrop
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.io.File
import java.util.ArrayList
import kotlin.jvm.internal.Ref

class NativeApis(val context: Context?) {

    ////摄像头
    fun callCamera(json: String) {
        val webModel = WebModel.getModelFromLastParams()
        AppConfig.cameraPending = false
        SpUtil.put("imgCount",webModel.params.imgCount)
        SpUtil.put("orgId",webModel.params.orgId)
        SpUtil.put("memberId",webModel.params.memberId)
        SpUtil.put("appCode",webModel.params.appCode)
        SpUtil.put("uploadImgUrl",webModel.params.uploadImgUrl)
        AppConfig.uploadImgUrl = webModel.params.uploadImgUrl
        val rxPermissions = RxPermissions(context as AppCompatActivity)
        rxPermissions.requestEach(Manifest.permission.CAMERA).subscribe(object : Consumer<Permission>{
                override fun accept(permission: Permission?) {
                    if (permission!!.granted) {
                        AppConfig.faceCallback = webModel.callback
                        val intent = Intent(context, FaceCertificateActivity::class.java)
                        (context as AppCompatActivity).startActivityForResult(intent, 777)
                    } else if (permission.shouldShowRationale) {
                        ToastUtil.show("拒绝权限申请")
                    } else {
                        //去系统设置页面重新开启权限
                        PermissionUtil.goToSettings(context)
                    }
                }
            })

    }

    ////关闭页面
    fun closeWindow(json: String) {
        WebviewUtils.closeWindow(context)
    }

    ///自动登录请求参数
    private class AutoLoginWithUserInfoMap : HashMapNull<String, Any>()

    @SuppressLint("CheckResult")
    fun loginBackCall(json: String) {
        Log.e("NativeApis", "onNativeCallback: $json")
        val webModel = WebModel.getModelFromLastParams()
        SpUtil.put("imgCount",webModel.params.imgCount)
        SpUtil.put("orgId",webModel.params.orgId)
        SpUtil.put("memberId",webModel.params.memberId)
        SpUtil.put("appCode",webModel.params.appCode)
        SpUtil.put("uploadImgUrl",webModel.params.uploadImgUrl)
        AppConfig.uploadImgUrl = webModel.params.uploadImgUrl
        AppConfig.callback = webModel.callback

        val rxPermissions = RxPermissions(context as WebViewActivity)
        rxPermissions.requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe { permission ->   // will emit 1 Permission object
                    if (permission.granted) {
                            EasyPhotos.createAlbum(context as WebViewActivity, false, GlideEngine.getInstance())//参数说明：上下文，是否显示相机按钮，[配置Glide为图片加载引擎]
                                    .setFileProviderAuthority("com.meltatec.CPC.file.provider")
                                    .start(object : SelectCallback() {
                                        override fun onResult(resultPhotos: ArrayList<Photo>?, resultFlag: Boolean) {
                                            var path: String = ""
                                            resultPhotos!!.forEach {
                                                path = (it.path)
                                            }
                                            var outUri = Uri.fromFile(File((context as WebViewActivity).cacheDir, "uCrop.jpg"))
                                            var options = UCrop.Options()
                                            var of = UCrop.of(Uri.parse(path), outUri)
                                            options.setToolbarTitle("示例应用")
                                            options.setHideBottomControls(true)
                                            options.setToolbarWidgetColor(Color.parseColor("#ffffff"))//设置裁剪界面标题颜色
                                            options.setToolbarColor(Color.parseColor("#ff282828"))//设置裁剪界面标题背景颜色
                                            options.setStatusBarColor(Color.parseColor("#ff282828"));//设置裁剪界面头部颜色
                                            of.withOptions(options)
                                            var bundle = Bundle()
                                            var intent = of.getIntent(context as WebViewActivity)
                                            intent.setClass(context as WebViewActivity, MyUCropActivity::class.java)
                                            (context as WebViewActivity).startActivityForResult(intent, 69, bundle)
                                        }
                                    })

                        }else {
                        /**
                         * 在申请权限被拒后，再次申请权限时，会永久拒绝，这时需要提示用户去权限设置页面，手动开启权限
                         */
                        if (permission.shouldShowRationale){
                            ToastUtil.show("拒绝权限申请")
                        }else{
                            //去系统设置页面重新开启权限
                            PermissionUtil.goToSettings(context)
                        }
                    }
                }
    }


    private class LoginMapper(val passwordRef: Ref.ObjectRef<String>, val userNameRef: Ref.ObjectRef<String>, val adminRef: Ref.ObjectRef<String>) : Function<AutoLoginWithUserInfoMap, Observable<LoginModel>> {
        override fun apply(params: AutoLoginWithUserInfoMap): Observable<LoginModel> {
            params["grant_type"] = "password"
            params["password"] = passwordRef.element
            params["username"] = userNameRef.element
            params["admin"] = adminRef.element
            return AppConfig.getInstance().apiService.login(AppConfig.lang, params)
        }
    }

    ///JS执行结果无需处理
    object IgnoreResult : ValueCallback<String> {
        override fun onReceiveValue(s: String) {

        }
    }

    /////初始化
    fun initApp(json: String) {
        if (!AppConfig.isLogin()) {}

    }

    /////初始化
    fun initAppNoLogin(json: String) {
        val webModel = WebModel.getModelFromLastParams()
        AppConfig.lang = webModel.params.lang
        AppConfig.callback = webModel.callback

    }

    fun httpRequest(json: String) {
        if (!AppConfig.isLogin()) return
    }

    /////添加url跳转到CFmActivity
    fun callFmHandler(url: String) {
        val intent = Intent("com.meltatec.CPC.activity.CFmActivity")
        intent.putExtra("url", url)
        context?.startActivity(intent)
    }

    fun wxLogin(json: String) {
        AppConfig.cache["redirectUri"] = "testapp://www.sample.example"
    }

    ///解析JS传入的参数
    private class WebModelParser : Function<String, WebModel> {
        override fun apply(json: String): WebModel {
            val params = JsonUtil.fromJson(json, WebModel::class.java)
            Log.e("https", json)
            WebModel.paramsString = json
            return params
        }
    }

    ////保存上传图片所需的参数
    fun save(json: String) {

        val webModel = WebModel.getModelFromLastParams()
        SpUtil.put("imgCount",webModel.params.imgCount)
        SpUtil.put("orgId",webModel.params.orgId)
        SpUtil.put("memberId",webModel.params.memberId)
        SpUtil.put("appCode",webModel.params.appCode)
        SpUtil.put("uploadImgUrl",webModel.params.uploadImgUrl)
        AppConfig.uploadImgUrl = webModel.params.uploadImgUrl
    }

    ////拍照并裁剪
    fun showAlbum(json: String) {
        val rxPermissions = RxPermissions(context as WebViewActivity)
        val webModel = WebModel.getModelFromLastParams()
        rxPermissions.requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe { permission ->   // will emit 1 Permission object
                    if (permission.granted) {

                        SpUtil.put("imgCount",webModel.params.imgCount)
                        SpUtil.put("orgId",webModel.params.orgId)
                        SpUtil.put("memberId",webModel.params.memberId)
                        SpUtil.put("appCode",webModel.params.appCode)
                        SpUtil.put("uploadImgUrl",webModel.params.uploadImgUrl)
                        AppConfig.uploadImgUrl = webModel.params.uploadImgUrl
                        EasyPhotos.createCamera(context as WebViewActivity)
                                .setFileProviderAuthority("com.meltatec.CPC.file.provider")
                                .start(object : SelectCallback() {
                                    override fun onResult(resultPhotos: ArrayList<Photo>?, resultFlag: Boolean) {
                                        var path: String = ""
                                        resultPhotos!!.forEach {
                                            path = it.uri.toString()
                                        }
                                        AppConfig.callback = webModel.callback
                                        var outUri = Uri.fromFile(File((context as WebViewActivity).cacheDir, "uCrop.jpg"))
                                        var options = UCrop.Options()
                                        var of = UCrop.of(Uri.parse(path), outUri)
                                        options.setToolbarTitle("示例应用")
                                        options.setHideBottomControls(true)
                                        options.setToolbarWidgetColor(Color.parseColor("#ffffff"))//设置裁剪界面标题颜色
                                        options.setToolbarColor(Color.parseColor("#ff282828"))//设置裁剪界面标题背景颜色
                                        options.setStatusBarColor(Color.parseColor("#ff282828"));//设置裁剪界面头部颜色
                                        of.withOptions(options)
                                        var bundle = Bundle()
                                        var intent = of.getIntent(context as WebViewActivity)
                                        intent.setClass(context as WebViewActivity, MyUCropActivity::class.java)
                                        ActivityCompat.startActivityForResult(context as WebViewActivity, intent, 69, bundle)
                                    }
                                })

                    }else {
                        /**
                         * 在申请权限被拒后，再次申请权限时，会永久拒绝，这时需要提示用户去权限设置页面，手动开启权限
                         */
                        if (permission.shouldShowRationale){
                            ToastUtil.show("拒绝权限申请")
                        }else{
                            //去系统设置页面重新开启权限
                            PermissionUtil.goToSettings(context)
                        }
                    }
                }
    }

    ///绑定用户的设备号
    fun registerLogin(json: String) {

    }

    ///手机拍照查看
    fun show(json: String) {
        urlToast("已调用camera")
    }

    fun callPhone(json: String) {

    }

    fun exportToZip(json: String) {
        val map = JsonUtil.fromJson<Map<String, Any>>(json, MutableMap::class.java)
        val fileUrls = map["fileUrls"] as List<String>
        for (i in fileUrls.indices) {
            val url = fileUrls[i]
            if (url != null && !url.isEmpty()) {
                AppConfig.getInstance().apiService.downFile(AppConfig.lang, url)
                        .compose(RxUtil.apply())
                        .subscribe()

            }
        }

    }

    fun scanCode(json: String) {

    }

    fun callHTTP(json: String) {
        val webModel = WebModel.getModelFromLastParams()
        //网络请求
        val `object` = JsonUtil.fromJson(webModel.params.remoteAPI, Map::class.java)
        val url = `object`["url"].toString() + ""
        val params = `object`["params"] as MutableMap<String, String>
        if (!params.containsKey("orgId")) {
            val orgId = url.indexOf("orgId")
            if (orgId > -1) {
                val start = url.indexOf("=", orgId)
                if (start > -1) {
                    val end = url.indexOf("&", start)
                    var orgId2 = url.substring(start + 1, if (end > -1) end else url.length).trim { it <= ' ' }
                    if (orgId2.indexOf("/") > -1) {
                        orgId2 = orgId2.substring(0, orgId2.indexOf("/"))
                    }
                    params["orgId"] = orgId2
                }
            }
        }
        AppConfig.getInstance().apiService
                .callHTTP(AppConfig.lang, webModel.params.remoteAPI)
                .compose(RxUtil.apply())
                .subscribe(object : Consumer<Map<String, Any>> {
                    override fun accept(s: Map<String, Any>) {
                        when (url.substring(89)) {
                            "auth/getWeiXinCodePic" -> {
                                val ss = (s["info"] as MutableMap<*, *>)["avatar"]
                                Log.e("getWeiXinCodePic", ss.toString() + "")
                            }
                            "auth/changePassword", "auth/getAuthKey" -> {
                                val model = WebModel.getModelFromLastParams()
                                model.params.remoteAPI = JsonUtil.toJson(`object`)
                                model.webInvoke(JsonUtil.toJson(s))
                            }
                            "org/gtGridGroupMemberList" -> {
                                val orgInfoList: List<Any>?
                                try {
                                    orgInfoList = s["orgInfoList"] as List<Any>?
                                    if (orgInfoList != null) {
                                        if (AppConfig.isInDebug) Log.e("webInvoke1:", JsonUtil.toJson(s))
                                    } else if (AppConfig.isInDebug) Log.e("webInvoke2:", JsonUtil.toJson(s))
                                    webModel.webInvoke(JsonUtil.toJson(`object`))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                            "auth/findUserOrgId" -> {
                                val list = s["data"] as List<Any>
                                if (list != null && !list.isEmpty()) {
                                    if (AppConfig.isInDebug) Log.e("webInvoke1:", list!!.get(0) as String?)
                                } else if (AppConfig.isInDebug) Log.e("webInvoke2:", list!!.get(0) as String?)
                                webModel.webInvoke(JsonUtil.toJson(`object`))
                            }
                            "org/getOrgAndMemberList" -> {
                                val list1 = s["data"] as List<Any>
                                if (AppConfig.isInDebug) Log.e("webInvoke:", JsonUtil.toJson(list1)!!)
                                webModel.webInvoke(JsonUtil.toJson(list1))
                            }
                            "auth/checkAuthForZzzx" -> webModel.webInvoke(JsonUtil.toJson(s))
                            "auth/loginByAuthKey" -> {
                                var data = s["data"] as Boolean
                                data = if (data !is Boolean) true else false
                                if (AppConfig.isInDebug) Log.e("loginByAuthKey:", data.toString() + "  " + (if (data) "表示map是null;" else "表示map非null;"))
                                webModel.webInvoke(JsonUtil.toJson(s))
                            }
                            else -> webModel.webInvoke(JsonUtil.toJson(s))
                        }
                    }
                })
    }

    private fun urlToast(url: String) {
        if (AppConfig.isInDebug) ToastUtil.show(url)
    }

    fun downloadData(json: String) {

    }

    fun getFileList(json: String) {

    }

    fun deleteFile(json: String) {

    }

    fun downloadFile(filePathUrl: String) {

    }

    fun previewFile(filePathUrl: String) {

    }

    fun deleteImg(json: String) {
        urlToast("已调用deleteImg")
    }

    ///JS跳转游客
    fun forTourist(json: String) {
        if (!json.isEmpty()) {
            val map = JsonUtil.fromJson(json, MutableMap::class.java)
            urlToast("已调用forTourist $map")
        }
    }

    /////查看文件 SD卡文件路径
    fun showFile(json: String) {
        if (AppConfig.isServer()) urlToast("已调用showFile检查SD卡") else urlToast("已调用showFile")

    }

    /////打开指定账号客户端
    fun openApplication(json: String) {
        if (AppConfig.isServer()) urlToast("已调用openApplication") else urlToast("已调用openApplication")

    }

    /////获取所有app和客户端
    fun getOfficeAppList(json: String) {
        if (AppConfig.isServer()) urlToast("已调用getOfficeAppList") else urlToast("已调用getOfficeAppList")

    }

    /////安装客户端APP
    fun installApk(json: String) {
        if (AppConfig.isServer()) urlToast("已调用installApk") else urlToast("已调用installApk")

    }

    /////打开特定客户端APP
    fun openApk(json: String) {
        if (AppConfig.isServer()) urlToast("已调用openApk") else urlToast("已调用openApk")

    }

    ////根据用户号码发短信

    fun sendSmsForgetPwdCode(json: String) {
        if (AppConfig.isServer()) urlToast("已调用sendSmsForgetPwdCode") else urlToast("已调用sendSmsForgetPwdCode")

    }


    ////根据用户号码发短信
    fun sendSmsWorkChatCode(json: String) {
        if (AppConfig.isServer()) urlToast("已调用sendSmsWorkChatCode") else urlToast("已调用sendSmsWorkChatCode")

    }

    ///根据user获取本地用户的数据触发内容
    fun getListByUser(json: String) {
        if (AppConfig.isServer()) urlToast("已调用getListByUser") else urlToast("已调用getListByUser")

    }

    ///点击人物加载聊天
    fun openWorkGroupChat(json: String) {

    }

    ///获取群组信息
    fun getGroupInfo(json: String) {
        if (AppConfig.isServer()) urlToast("已调用getGroupInfo") else urlToast("已调用getGroupInfo")

    }

    ///创建群组
    fun createChatGroup(json: String) {
        if (AppConfig.isServer()) urlToast("已调用createChatGroup") else urlToast("已调用createChatGroup")

    }

    ///解散群
    fun clearChatGroup(json: String) {
        if (AppConfig.isServer()) urlToast("已调用clearChatGroup") else urlToast("已调用clearChatGroup")

    }

    ///删除单人的消息
    fun deleteChatMsgByUser(json: String) {
        if (AppConfig.isServer()) urlToast("已调用deleteChatMsgByUser") else urlToast("已调用deleteChatMsgByUser")

    }

    ///删除单人的消息记录
    fun deleteChatGroupUserHistroy(json: String) {
        if (AppConfig.isServer()) urlToast("已调用deleteChatGroupUserHistroy") else urlToast("已调用deleteChatGroupUserHistroy")

    }

    ///删除多人的消息记录
    fun deleteChatGroupHistroy(json: String) {
        if (AppConfig.isServer()) urlToast("已调用deleteChatGroupHistroy") else urlToast("已调用deleteChatGroupHistroy")

    }

    ///获取全部群列表
    fun getChatGroupsForOrgId(json: String) {
        if (AppConfig.isServer()) urlToast("已调用getChatGroupsForOrgId") else urlToast("已调用getChatGroupsForOrgId")

    }

    ///用户是否在群里面
    fun getMemberByGroup(json: String) {
        if (AppConfig.isServer()) urlToast("已调用getMemberByGroup") else urlToast("已调用getMemberByGroup")

    }

    ///根据多个群的id获取群名&&用户
    fun getChatGroups(json: String) {
        if (AppConfig.isServer()) urlToast("已调用getChatGroups") else urlToast("已调用getChatGroups")

    }

    ///添加群成员，或者邀请进群
    fun addGroupChatMember(json: String) {
        if (AppConfig.isServer()) urlToast("已调用addGroupChatMember") else urlToast("已调用addGroupChatMember")

    }

    ///移除群成员
    fun removeGroupChatMembers(json: String) {
        if (AppConfig.isServer()) urlToast("已调用removeGroupChatMembers") else urlToast("已调用removeGroupChatMembers")

    }

    ///获取邀请成员的链接，好友扫码加群
    fun getInviteGroupUrl(json: String) {
        if (AppConfig.isServer()) urlToast("已调用getInviteGroupUrl") else urlToast("已调用getInviteGroupUrl")

    }

    ///好友扫码/链接加群，验证有效性
    fun checkInviteGroupUrl(json: String) {
        if (AppConfig.isServer()) urlToast("已调用checkInviteGroupUrl") else urlToast("已调用checkInviteGroupUrl")


    }

    ///查询所有群成员
    fun getChatGroupUsers(json: String) {
        if (AppConfig.isServer()) urlToast("已调用getChatGroupUsers") else urlToast("已调用getChatGroupUsers")


    }

    ///完全退出群组
    fun quitGroupChat(json: String) {
        if (AppConfig.isServer()) urlToast("已调用quitGroupChat") else urlToast("已调用quitGroupChat")

    }
}
