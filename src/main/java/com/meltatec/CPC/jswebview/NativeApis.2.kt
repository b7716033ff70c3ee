package com.meltatec.CPC.jswebview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.telephony.TelephonyManager
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.FragmentActivity
import cn.jpush.android.api.JPushInterface
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.huantansheng.easyphotos.Builder.AlbumBuilder
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.meltatec.CPC.MainActivity
import com.meltatec.CPC.MyApplication
import com.meltatec.CPC.R
import com.meltatec.CPC.activity.ChangeNewPasswordActivity
import com.meltatec.CPC.activity.HomeActivity
import com.meltatec.CPC.activity.LoginActivity
import com.meltatec.CPC.activity.MapViewActivity
import com.meltatec.CPC.activity.MyUCropActivity
import com.meltatec.CPC.activity.PhotoSelectActivity
import com.meltatec.CPC.activity.SelectOrganizationActivity
import com.meltatec.CPC.activity.ValidatePasswordActivity
import com.meltatec.CPC.activity.WebViewActivity
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.ChackTokenModel
import com.meltatec.CPC.model.GlideEngineModel
import com.meltatec.CPC.model.LocationModel
import com.meltatec.CPC.model.LoginModel
import com.meltatec.CPC.model.WebModel
import com.meltatec.CPC.model.WifiBssidModel
import com.meltatec.CPC.service.MyReceiver
import com.meltatec.CPC.utlis.NetworkUtils
import com.meltatec.CPC.utlis.RequestWorksUtils
import com.meltatec.CPC.view.CrowView
import com.meltatec.CPC.view.RightCornerView
import com.meltatec.CPC.view.X5WebView
import com.meltatec.CPC.zxing.CaptureActivity
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.sdk.WebStorage
import com.yalantis.ucrop.UCrop
import cpc.shared.core.event.StateEvent
import cpc.shared.core.event.UrlEvent
import cpc.shared.core.network.HttpsManager
import cpc.shared.core.network.RxUtils
import cpc.shared.core.push.PushAliasHelper
import cpc.shared.core.push.alias.AliasRequest
import cpc.shared.core.storage.CacheStore
import cpc.shared.core.utils.ActivityStack
import cpc.shared.core.utils.ActivityUtils
import cpc.shared.core.utils.AppManager
import cpc.shared.core.utils.AppUtils
import cpc.shared.core.utils.BadgeUtils
import cpc.shared.core.utils.CacheUtils
import cpc.shared.core.utils.CommonVar
import cpc.shared.core.utils.JsonUtils
import cpc.shared.core.utils.LanguageUtils
import cpc.shared.core.utils.ObjectCache
import cpc.shared.core.utils.PermissionUtils
import cpc.shared.core.utils.SPStaticUtils
import cpc.shared.core.utils.StatusBarUtils
import cpc.shared.core.utils.StringUtils
import cpc.shared.core.utils.TimeUtils
import cpc.shared.core.utils.ToastUtils
import cpc.shared.core.utils.VibrateUtils
import cpc.shared.core.utils.calendar.CalendarEvent
import cpc.shared.core.utils.calendar.CalendarHelper
import cpc.shared.core.utils.calendar.CalendarUtils
import cpc.shared.core.utils.loading.LoadingDialog
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import java.io.File
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.Stack

class NativeApis(webView: X5WebView) {
   var requestCount = 0
   var isChecking = false
   private var lastCheckTime: Long = 0
   private var lastRefreshTime: Long

   init {
      f.j.a.m.b.b()
      lastRefreshTime = f.j.a.m.b.b()
   }

   val context: Context? = webView.context
   val webView: X5WebView? = webView

   @JavascriptInterface
   fun postMessage(msg: String) {
      Observable.just(msg)
         .map { message -> JsonUtils.fromJson(message, WebModel::class.java) }
         .compose(RxUtils.applySchedulers(context))
         .subscribe(object : BaseObserver<WebModel>() {
            override fun onSuccess(data: WebModel) {
               workWebModel(data)
               if (data.params.navBarHidden == 1) {
                  SPStaticUtils.put(CommonVar.NAV_BAR_HIDDEN, true)
               } else {
                  SPStaticUtils.put(CommonVar.NAV_BAR_HIDDEN, false)
               }
               if (data.func == "listenInternet") {
                  SPStaticUtils.put(CommonVar.LISTEN_INTERNET_CALLBACK, data.callback)
               }
            }

            override fun onFailure(message: String) {
            }
         })
   }

   fun relogin(webModel: WebModel, context: Context) {
      requestRelogin(webModel, context, webModel.callback)
   }

   fun requestRelogin(webModel: WebModel, context: Context, callbackStr: String) {
      requestCount++
      val isRetry = requestCount > 1
      RequestWorksUtils.refreshToken(context, CompositeDisposable(), isRetry, object : RequestWorksUtils.RequestCallback<LoginModel> {
         override fun onSuccess(data: LoginModel) {
            requestCount = 0
            SPStaticUtils.put(CommonVar.ACCESS_TOKEN, data.access_token)
            SPStaticUtils.put(CommonVar.REFRESH_TOKEN, data.refresh_token)
            SPStaticUtils.put(CommonVar.EXPIRES_IN, data.expires_in)
            val expiresTime = System.currentTimeMillis() + data.expires_in * 1000
            SPStaticUtils.put(CommonVar.EXPIRES_TIME, expiresTime)
            webView!!.evaluateJavascript(callbackStr + "(\"" + data.access_token + "\")") {}
            isChecking = false
         }

         override fun onError(message: String?) {
            if (!NetworkUtils.isConnected()) {
               webView!!.showNoNetwork(true)
               isChecking = false
            } else if (requestCount <= 2) {
               relogin(webModel, context)
            } else {
               autoLoginWithUserInfo(context, callbackStr)
            }
         }
      })
   }

   fun autoLoginWithUserInfo(context: Context, callbackStr: String) {
      var localName = ""
      var userName = ""
      var password = ""
      if (HttpsManager.loginFrom == "login" && SPStaticUtils.getString("name") != "") {
         userName = SPStaticUtils.getString("name")
         password = SPStaticUtils.getString(CommonVar.USER_PASSWORD)
         if (userName.contains("local:")) {
            localName = userName.substring(6)
         }
         HttpsManager.loginFrom = ""
      }

      HttpsManager.autoLoginState = 0
      LoadingDialog.getInstance().show(context)
      Observable.just(Any())
         .concatMap { HttpsManager.getInstance().apiService.autoLogin(userName, password, localName) }
         .compose(RxUtils.applySchedulers(context))
         .subscribe(object : BaseObserver<LoginModel>() {
            override fun onComplete() {
               LoadingDialog.getInstance().dismiss()
            }

            override fun onSuccess(data: LoginModel) {
               isChecking = false
               SPStaticUtils.put(CommonVar.USER_ID, data.user_id)
               SPStaticUtils.put(CommonVar.LOGIN_TYPE, data.login_type)
               SPStaticUtils.put(CommonVar.ACCESS_TOKEN, data.access_token)
               SPStaticUtils.put(CommonVar.REFRESH_TOKEN, data.refresh_token)
               SPStaticUtils.put(CommonVar.EXPIRES_IN, data.expires_in)
               val expiresTime = System.currentTimeMillis() + data.expires_in * 1000
               SPStaticUtils.put(CommonVar.EXPIRES_TIME, expiresTime)
               webView!!.evaluateJavascript(callbackStr + "(\"" + data.access_token + "\")") {}
            }

            override fun onFailure(message: String?) {
               isChecking = false
               if (!NetworkUtils.isConnected()) {
                  ToastUtils.showRes(R.string.please_open_the_network, "～～～")
               } else {
                  SPStaticUtils.clear()
                  SPStaticUtils.put(CommonVar.LOGIN_STATE, false)
                  SPStaticUtils.put(CommonVar.LOGIN_VERIFIED, false)
                  AppManager.backToLogin(context)
               }
            }
         })
   }

   @SuppressLint("ObsoleteSdkInt")
   fun workWebModel(webModel: WebModel) {
      val func = webModel.func
      if (StringUtils.isBlank(func)) {
         return
      }

      if (func == "setNavRightBtn") {
         val activity = context as WebViewActivity
         if (context == activity) {
            if (StringUtils.isEmpty(webModel.params.imageBtn)) {
               activity.findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.GONE
               activity.findViewById<Button>(R.id.btn_image_right).visibility = View.GONE
            }

            if (!StringUtils.isEmpty(webModel.params.imageBtn)) {
               activity.findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.GONE
               activity.findViewById<Button>(R.id.btn_image_right).visibility = View.VISIBLE
               activity.setRightButton(webModel)
               activity.setRightImage(webModel.params)
            } else if (Integer.parseInt(webModel.params.show) == 1) {
               activity.findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.VISIBLE
               activity.menuTitles.clear()
               val refresh = activity.getString(R.string.button_refresh)
               val close = activity.getString(R.string.button_close)
               activity.menuTitles.add(close)
               activity.menuIcons.add("nav_exit")
               activity.menuTitles.add(refresh)
               activity.menuIcons.add("nav_refresh")
               val titles = webModel.params.titles
               if (titles.contains(",")) {
                  val paramsObject: JSONObject? = JsonUtils.toJSONObject(WebModel.paramsString).optJSONObject("params")
                  val titleList = webModel.params.titles.split(",")
                  val imageList = webModel.params.images.split(",")
                  for (title in titleList) {
                     activity.menuTitles.add(title)
                  }
                  for (image in imageList) {
                     activity.menuIcons.add(image)
                  }
                  if (paramsObject != null) {
                     for (index in 1..titleList.size) {
                        val key = "webString$index"
                        if (paramsObject.has(key)) {
                           activity.menuScripts.add(paramsObject.getString(key))
                        }
                     }
                  }
               } else {
                  activity.menuTitles.add(webModel.params.titles)
                  activity.menuScripts.add(webModel.params.webString1)
                  if ((webModel.params.images != "" || webModel.params.titles != "考勤规则")
                     && webModel.params.titles != "批量通过"
                     && webModel.params.titles.lowercase(Locale.getDefault()) != "batch passed") {
                     activity.menuIcons.add(webModel.params.images)
                  } else if (webModel.params.titles == "考勤规则") {
                     activity.menuIcons.add("nav_rule")
                  } else {
                     activity.menuIcons.add("nav_partagree")
                  }
               }
            } else {
               activity.findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.GONE
               HttpsManager.rightBtnState = ""
            }
         }
      }

      // drops the web cache for roughly five seconds out of every five minutes
      if ("openHomePage" == func && System.currentTimeMillis() % 300000 < 5000) {
         webView!!.clearCache(true)
      }

      when (func) {
         "passPramToNowView" -> {
            webView!!.loadUrl("javascript:" + webModel.params.callNowViewJS)
         }
         "QRCode" -> {
            JsPickFileProcess().requestPermissionWithDialog(6, context as FragmentActivity) { granted ->
               if (granted) {
                  if (WebModel.paramsString != "") {
                     val paramsText = JsonUtils.toJSONObject(WebModel.paramsString).getString("params")
                     val pairs = paramsText.replace("{", "").replace("}", "").replace("\"", "").split(",")
                     var query = ""
                     for (i in 0 until pairs.size) {
                        val parts = pairs[i].split(":")
                        for (j in 0 until parts.size) {
                           val part = parts[j]
                           if (j == 0) {
                              query = query + "&" + part + "="
                           } else {
                              query = query + part
                           }
                        }
                     }
                     // drop the leading "&"
                     val qrParams = query.substring(1)
                     SPStaticUtils.put(CommonVar.QR_PARAMS, qrParams)
                  }
                  val activity = context as AppCompatActivity
                  RxPermissions(activity).requestEach("android.permission.CAMERA").subscribe { permission ->
                     if (permission.granted) {
                        val intent = Intent(context, CaptureActivity::class.java)
                        (context as AppCompatActivity).startActivityForResult(intent, 1)
                     } else if (permission.shouldShowRequestPermissionRationale) {
                        ToastUtils.show("拒绝权限申请")
                     } else {
                        PermissionUtils.launchAppSettings(context)
                     }
                  }
               }
            }
         }
         "TextToSpeech" -> {
            if (context is WebViewActivity) {
               val params = webModel.params
               (context as WebViewActivity).speak(params.gender, params.text)
            }
         }
         "noNetwork" -> {
            val bundle = Bundle()
            when (SPStaticUtils.getString("morelang")) {
               "chinese" -> bundle.putString("webUrl", "file:///android_asset/NoNetwork.html")
               "", "system" -> {
                  val language = LanguageUtils.getLanguage(context)
                  if (language.contains("zh")) {
                     bundle.putString("webUrl", "file:///android_asset/NoNetwork.html")
                  } else {
                     bundle.putString("webUrl", "file:///android_asset/NoNetwork_EN.html")
                  }
               }
               "english" -> bundle.putString("webUrl", "file:///android_asset/NoNetwork_EN.html")
            }
            ActivityUtils.startActivity(context as HomeActivity, WebViewActivity::class.java, bundle)
         }
         "getFontSize" -> {
            val scaledDensity = MyApplication.context!!.resources.displayMetrics.scaledDensity
            val js = webModel.callback + "(\"" + scaledDensity.toString() + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "openThirdPartyApp" -> {
            HttpsManager.thirdPartyPackage = webModel.params.packageName
            EventBus.getDefault().post(UrlEvent(webModel.params.url))
         }
         "systemShare" -> {
            val params = webModel.params
            if (context is WebViewActivity) {
               (context as WebViewActivity).systemShare(params.title, params.desc, params.url, params.icon, webModel.callback, webView!!)
            } else if (context is HomeActivity) {
               (context as HomeActivity).systemShare(params.title, params.desc, params.url, params.icon, webModel.callback, webView!!)
            }
         }
         "handleMemory" -> {
            if (webModel.params.mode.lowercase(Locale.getDefault()) == "get") {
               val value = SPStaticUtils.getString(webModel.params.key)
               val js = if (value != null && "" != value) webModel.callback + "('" + value + "')" else webModel.callback + "('null')"
               webView!!.evaluateJavascript(js) {}
            } else {
               SPStaticUtils.put(webModel.params.key, webModel.params.value)
            }
         }
         "cleanCaches" -> {
            val js = webModel.callback + "(\"1\")"
            CacheUtils.clearAllCache(context)
            webView!!.clearCache(true)
            webView!!.evaluateJavascript(js) {}
         }
         "consultation" -> {
            if (context is WebViewActivity) {
               (context as WebViewActivity).setRefreshIdentifier(webModel.params.refreshIdentifier)
            } else if (context is HomeActivity) {
               (context as HomeActivity).setRefreshIdentifier(webModel.params.refreshIdentifier)
            }
            val params = webModel.params
            if (params.navBarHidden == 0) {
               val bundle = Bundle()
               if (webModel.params.titleRGB != null && webModel.params.bgRGB != null) {
                  bundle.putString("webUrl", webModel.params.url)
                  bundle.putString("titleRGB", webModel.params.titleRGB)
                  bundle.putString("bgRGB", webModel.params.bgRGB)
                  ActivityUtils.startActivity(context, WebViewActivity::class.java, bundle)
                  return
               }
               bundle.putString("webUrl", webModel.params.url)
               bundle.putString("needExitBtn", "${webModel.params.needExitBtn}")
               bundle.putString("title", webModel.params.title)
               if (webModel.params.url.startsWith("https://webchat.7moor.com")) {
                  JsPickFileProcess().requestPermissionWithDialog(4, context as FragmentActivity) { granted ->
                     if (granted) {
                        val uri = Uri.parse(webModel.params.url)
                        uri.queryParameterNames
                        val accessId = uri.getQueryParameter("accessId").toString()
                        val clientId = uri.getQueryParameter("clientId").toString()
                        val otherParams = uri.getQueryParameter("otherParams")!!
                        val stripped = otherParams.replace("{", "").replace("}", "").replace("\"", "")
                        val compact = Regex("\\s").replace(stripped, "")
                        val parts = compact.trim().split(":")
                        Log.i("", accessId + clientId + parts[1])
                        f.j.a.a(context as HomeActivity).a(accessId, parts[1], clientId)
                     }
                  }
                  return
               }
               ActivityUtils.startActivity(context, WebViewActivity::class.java, bundle)
               return
            }
            webView!!.loadUrl(params.url)
         }
         "openApp" -> {
            try {
               val builder = StringBuilder().append("market://details?id=")
               val uri = Uri.parse(builder.append(context!!.packageName).toString())
               val intent = Intent("android.intent.action.VIEW", uri)
               intent.addFlags(268435456)
               context!!.startActivity(intent)
            } catch (e: Exception) {
               e.printStackTrace()
               ToastUtils.show("您尚未安装任何市场", 0)
            }
         }
         "setMsgBadgeNum" -> {
            (context as HomeActivity).setMsgBadgeNum(webModel.params.num)
         }
         "logout" -> {
            val aliasRequest = AliasRequest()
            aliasRequest.isAliasAction = true
            val sequence = Random().nextInt()
            aliasRequest.action = 3
            aliasRequest.alias = SPStaticUtils.getString(CommonVar.USER_ID)
            PushAliasHelper.getInstance().handleAction(context, sequence, aliasRequest)
            JPushInterface.clearAllNotifications(context)
            JPushInterface.stopPush(context)
            if (!AppUtils.isActivityInStack(context, "com.meltatec.CPC.activity.LoginActivity")) {
               SPStaticUtils.put(CommonVar.IS_LOGIN, false)
               HttpsManager.loginFrom = "home"
               SPStaticUtils.put(CommonVar.WEB_URL, "")
               SPStaticUtils.put(CommonVar.HOME_WEB_URL, "")
               SPStaticUtils.put(CommonVar.WEB_CACHE, "")
               WebStorage.getInstance().deleteAllData()
               ActivityStack.instance().finishAllActivity()
               ActivityUtils.startActivity(context, LoginActivity::class.java)
               return
            }
            if (!StringUtils.isEmpty(webModel.params.password)) {
               EventBus.getDefault().post(StateEvent(200))
            }
            (context as AppCompatActivity).finish()
         }
         "getSIMCountryCode" -> {
            var countryCode = ""
            val manager = context!!.getSystemService("phone") as TelephonyManager
            val simCountry = manager.simCountryIso.uppercase(Locale.getDefault())
            val countryCodes = context!!.resources.getStringArray(R.array.CountryCodes)
            for (line in countryCodes) {
               val parts = line.split(",").toTypedArray()
               if (parts[1].trim { it <= ' ' } == simCountry.trim { it <= ' ' }) {
                  countryCode = parts[0]
                  break
               }
            }
            val js = webModel.callback + "(\"" + countryCode + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "webLogin" -> {
            EventBus.getDefault().post(webModel)
            if (HttpsManager.loginFrom == "home") {
               HttpsManager.loginFrom = "login"
               SPStaticUtils.put("name", "local:" + webModel.params.username)
               SPStaticUtils.put("passw", webModel.params.password)
               val intent = Intent(context, LoginActivity::class.java)
               context!!.startActivity(intent)
            }
         }
         "changeNavBarHidden" -> {
            if (context is WebViewActivity) {
               val title = (context as WebViewActivity).findViewById<TextView>(R.id.tv_title)
               title.visibility = if (webModel.params.navBarHidden != 1) View.VISIBLE else View.GONE
            } else if (context is SelectOrganizationActivity) {
               val title = (context as SelectOrganizationActivity).findViewById<TextView>(R.id.tv_title)
               title.visibility = if (webModel.params.navBarHidden != 1) View.VISIBLE else View.GONE
            }
         }
         "getCacheSize" -> {
            val cacheSize = CacheUtils.getTotalCacheSize(context)
            val js = webModel.callback + "(\"" + cacheSize + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "checkToken" -> {
            if (!isChecking) {
               isChecking = true
               val currentTimeMillis = System.currentTimeMillis()
               val token = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN)
               var callbackJs = webModel.callback
               // the server is asked at most once every 30 seconds
               if (currentTimeMillis - lastCheckTime > 30000) {
                  lastCheckTime = currentTimeMillis
                  Observable.just(SPStaticUtils.getString(CommonVar.ACCESS_TOKEN))
                     .concatMap { savedToken: String ->
                        val apiService = HttpsManager.getInstance().apiService
                        val language = LanguageUtils.getLanguage(context)
                        apiService.checkToken(language, savedToken)
                     }
                     .compose(RxUtils.applySchedulers(context))
                     .subscribe(object : BaseObserver<ChackTokenModel>() {
                        override fun onSuccess(data: ChackTokenModel) {
                           if (TimeUtils.isTokenExpired(data.exp, true)) {
                              relogin(webModel, context!!)
                           } else {
                              callbackJs = callbackJs + "(\"" + token + "\")"
                              webView!!.evaluateJavascript(callbackJs) {}
                              isChecking = false
                           }
                        }

                        override fun onFailure(message: String?) {
                           if (message!!.contains("invalid_token")) {
                              relogin(webModel, context!!)
                           } else {
                              callbackJs = callbackJs + "(\"" + token + "\")"
                              webView!!.evaluateJavascript(callbackJs) {}
                              isChecking = false
                           }
                        }
                     })
                  return
               }
               callbackJs = callbackJs + "(\"" + token + "\")"
               webView!!.evaluateJavascript(callbackJs) {}
               isChecking = false
            }
         }
         "setAlarmClock" -> {
            val activity = context as WebViewActivity
            RxPermissions(activity).requestEach("android.permission.READ_CALENDAR").subscribe { permission ->
               if (permission.granted) {
                  val params = webModel.params
                  val event = CalendarEvent(
                     params.taskTheme,
                     params.taskRemark,
                     params.taskPlace,
                     System.currentTimeMillis(),
                     System.currentTimeMillis() + 60000,
                     0,
                     null
                  )
                  val result = CalendarHelper.insertEvent(context, event)
                  if (result == 0) {
                     val now = System.currentTimeMillis()
                     val calendar = Calendar.getInstance()
                     calendar.timeInMillis = now
                     CalendarUtils.setAlarm(context, webModel.params.taskTheme, calendar.get(10).toLong(), calendar.get(12), 1)
                     ToastUtils.show("日程写入成功")
                  } else if (result == -1) {
                     ToastUtils.show("写入失败")
                  } else if (result == -2) {
                     ToastUtils.show("没有权限")
                  }
               } else if (permission.shouldShowRequestPermissionRationale) {
                  ToastUtils.show("拒绝权限申请")
               } else {
                  PermissionUtils.launchAppSettings(context)
               }
            }
         }
         "openH5Vc" -> {
            val js = webModel.callback + "()"
            webView!!.evaluateJavascript(js) {}
         }
         "openGaodMap" -> {
            if (!AppUtils.isAppInstalled("com.autonavi.minimap")) {
               ToastUtils.show("您尚未安装高德地图")
               val uri = Uri.parse("market://details?id=com.autonavi.minimap")
               val intent = Intent("android.intent.action.VIEW", uri)
               if (intent.resolveActivity(context!!.packageManager) != null) {
                  context!!.startActivity(intent)
               }
            }
         }
         "getLocation" -> {
            JsPickFileProcess().requestPermissionWithDialog(5, context as FragmentActivity) { granted ->
               if (granted) {
                  val activity = context as AppCompatActivity
                  RxPermissions(activity)
                     .requestEach("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
                     .subscribe { permission ->
                        if (permission.granted) {
                           if (context is MainActivity) {
                              val client: AMapLocationClient = (context as MainActivity).locationClient!!
                              client.startLocation()
                              val location: AMapLocation? = client.lastKnownLocation
                              if (location != null) {
                                 val errorCode = location.errorCode
                                 val js: String
                                 if (errorCode == 0) {
                                    val model = LocationModel()
                                    model.locationName = location.address
                                    model.latitude = location.latitude
                                    model.longitude = location.longitude
                                    val json = JsonUtils.toJson(model)
                                    ObjectCache.put(CommonVar.LOCATION, model)
                                    js = webModel.callback + "(" + json + ")"
                                 } else if (errorCode == 4) {
                                    ToastUtils.show("请检查是否网络是否正常")
                                    js = ""
                                 } else {
                                    client.startLocation()
                                    js = webModel.callback + "()"
                                 }
                                 webView!!.evaluateJavascript(js) {}
                              }
                           } else if (context is WebViewActivity) {
                              (context as WebViewActivity).startLocation()
                              (context as WebViewActivity).setLocationCallback(webModel.callback)
                           } else if (context is HomeActivity) {
                              (context as HomeActivity).startLocation()
                              (context as HomeActivity).setLocationCallback(webModel.callback)
                           }
                        } else if (permission.shouldShowRequestPermissionRationale) {
                           ToastUtils.show("拒绝权限申请")
                        } else {
                           PermissionUtils.launchAppSettings(context)
                        }
                     }
               }
            }
         }
         "setNavTitle" -> {
            if (context is WebViewActivity) {
               (context as WebViewActivity).setNavTitle(webModel.params.title)
            }
         }
         "shareMiniProgramLinks" -> {
            val params = webModel.params
            if (context is WebViewActivity) {
               (context as WebViewActivity).shareMiniProgramLinks(
                  params.title, params.desc, params.url, params.icon, params.userName, params.path, webModel.callback, webView!!
               )
            } else if (context is HomeActivity) {
               (context as HomeActivity).shareMiniProgramLinks(
                  params.title, params.desc, params.url, params.icon, params.userName, params.path, webModel.callback, webView!!
               )
            }
         }
         "setBadgeNum" -> {
            MyReceiver.setBadgeNum(Integer.parseInt(webModel.params.badgeNum))
            BadgeUtils.setBadgeCount(Integer.parseInt(webModel.params.badgeNum), context)
         }
         "openCamera" -> {
            JsPickFileProcess().requestPermissionWithDialog(2, context as FragmentActivity) { granted ->
               if (granted) {
                  HttpsManager.imgCallback = webModel.callback
                  (context as AppCompatActivity).startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2)
               }
            }
         }
         "getWiFi" -> {
            val js = when (NetworkUtils.getNetworkType()) {
               NetworkUtils.NetworkType.NETWORK_WIFI -> {
                  val ssid = NetworkUtils.getSSID(context)
                  val bssid = NetworkUtils.getBSSID(context)
                  val model = WifiBssidModel()
                  model.BSSID = bssid
                  model.SSID = ssid
                  webModel.callback + "(" + JsonUtils.toJson(model) + ")"
               }
               NetworkUtils.NetworkType.NETWORK_4G,
               NetworkUtils.NetworkType.NETWORK_3G,
               NetworkUtils.NetworkType.NETWORK_2G -> webModel.callback + "(\"1\")"
               else -> webModel.callback + "(\"0\")"
            }
            webView!!.evaluateJavascript(js) {}
         }
         "refreshToken" -> {
            context?.let { ctx ->
               val currentTimeMillis = System.currentTimeMillis()
               val elapsed = currentTimeMillis - lastRefreshTime
               val handled: Boolean
               if (elapsed > 20000) {
                  if (!TimeUtils.isTokenExpired(0L, false)) {
                     val token = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN)
                     webView!!.evaluateJavascript(webModel.callback + "(\"" + token + "\")") {}
                     handled = true
                  } else {
                     handled = false
                  }
                  lastRefreshTime = currentTimeMillis
               } else {
                  // calls arriving within two seconds are ignored
                  handled = elapsed < 2000
               }
               if (!handled) {
                  relogin(webModel, ctx)
               }
            }
         }
         "openNavController" -> {
            if (webModel.params.className.startsWith("CPCCheckPasswordViewController", true)) {
               ActivityUtils.startActivity(context, ValidatePasswordActivity::class.java)
            } else if (webModel.params.className.startsWith("CPCFixPasswordViewController", true)) {
               ActivityUtils.startActivity(context, ChangeNewPasswordActivity::class.java)
            }
         }
         "getTimeZone" -> {
            val js = webModel.callback + "(\"" + TimeUtils.getTimeZone() + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "back" -> {
            if (webView!!.canGoBack()) {
               webView!!.goBack()
            }
         }
         "changeWebURL" -> {
            webView!!.loadUrl(webModel.params.url)
         }
         "loadingH5Hide" -> {
            LoadingDialog.getInstance().dismissH5()
         }
         "loadingH5Show" -> {
            LoadingDialog.getInstance().showH5(context)
         }
         "saveCache" -> {
            CacheStore.save(webModel.params.value)
            SPStaticUtils.put(CommonVar.WEB_CACHE, webModel.params.value)
         }
         "messageShellPop" -> {
            val js = webModel.callback + "(\"true\")"
            webView!!.evaluateJavascript(js) {}
         }
         "recgFaceCamera" -> {
            JsPickFileProcess().requestPermissionWithDialog(6, context as FragmentActivity) { granted ->
               if (granted) {
                  HttpsManager.imgCallback = webModel.callback
                  (context as AppCompatActivity).startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 6)
               }
            }
         }
         "getAppCode" -> {
            val js = webModel.callback + "(\"" + CommonVar.APP_CODE + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "vibrate" -> {
            VibrateUtils.vibrate(context, -1)
         }
         "getLanguage" -> {
            val language = LanguageUtils.getLanguage(context)
            val js = webModel.callback + "(\"" + language + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "getImages" -> {
            JsPickFileProcess().requestPermissionWithDialog(0, context as FragmentActivity) { granted ->
               if (granted) {
                  if (context == context as WebViewActivity) {
                     SPStaticUtils.put("imgCount", webModel.params.imgCount)
                     HttpsManager.imgCount = webModel.params.imgCount.trim()
                     val params = webModel.params
                     HttpsManager.imgUrl = params.uploadImgUrl
                     SPStaticUtils.put("orgId", params.orgId)
                     SPStaticUtils.put("memberId", webModel.params.memberId)
                     SPStaticUtils.put("appCode", webModel.params.appCode)
                     SPStaticUtils.put("uploadImgUrl", webModel.params.appCode)
                     val builder: AlbumBuilder = EasyPhotos.createAlbum(context as WebViewActivity, false, GlideEngineModel.getInstance())
                     builder.a("com.meltatec.CPC.file.provider")
                     builder.b(Integer.parseInt(webModel.params.imgCount))
                     builder.a(false)
                     builder.a(true, true, null)
                     builder.a(object : f.f.a.k.b() {
                        override fun a(photos: ArrayList<Photo>, isOriginal: Boolean) {
                           val paths = ArrayList<String>()
                           for (photo in photos) {
                              paths.add(photo.c)
                           }
                           Log.i("file开始传的值", paths.toString())
                           // a single picture goes through cropping first
                           if (HttpsManager.imgCount == "1") {
                              HttpsManager.imgCallback = webModel.callback
                              var path = ""
                              for (photo in photos) {
                                 path = photo.uri.toString()
                              }
                              val activity = context as WebViewActivity
                              val cacheDir = activity.cacheDir
                              val destination = Uri.fromFile(File(cacheDir, "uCrop.jpg"))
                              val options = UCrop.Options()
                              val crop = UCrop.of(Uri.parse(path), destination)
                              options.setToolbarTitle("示例门户")
                              options.setHideBottomControls(true)
                              options.setToolbarWidgetColor(Color.parseColor("#ffffff"))
                              options.setToolbarColor(Color.parseColor("#ff282828"))
                              options.setStatusBarColor(Color.parseColor("#ff282828"))
                              crop.withOptions(options)
                              val bundle = Bundle()
                              val intent = crop.getIntent(activity)
                              intent.setClass(activity, MyUCropActivity::class.java)
                              ActivityCompat.startActivityForResult(activity, intent, 69, bundle)
                           } else {
                              PhotoSelectActivity.photoselect.uploadPhotos(context as WebViewActivity, paths, webView, webModel)
                           }
                        }
                     })
                  }
               }
            }
         }
         "openMessage" -> {
            if (PermissionUtils.checkNotificationPermission(context)) {
               ToastUtils.show("消息通知权限已开启")
            }
         }
         "openSystemMap" -> {
            Intent()
            val intent = Intent(context, MapViewActivity::class.java)
            intent.putExtra("callback", webModel.callback)
            ActivityCompat.startActivityForResult(context as WebViewActivity, intent, 666, Bundle())
         }
         "openNativeH5View" -> {
            when (webModel.params.type) {
               "type_a" -> {
                  val bundle = Bundle()
                  when (SPStaticUtils.getString("morelang")) {
                     "chinese" -> bundle.putString("webUrl", "file:///android_asset/ServiceAgreement.html")
                     "", "system" -> {
                        val language = LanguageUtils.getLanguage(context)
                        if (language.contains("zh")) {
                           bundle.putString("webUrl", "file:///android_asset/ServiceAgreement.html")
                        } else {
                           bundle.putString("webUrl", "file:///android_asset/ServiceAgreement_EN.html")
                        }
                     }
                     "english" -> bundle.putString("webUrl", "file:///android_asset/ServiceAgreement_EN.html")
                  }
                  ActivityUtils.startActivity(context as BaseActivity, WebViewActivity::class.java, bundle)
               }
               "type_b" -> {
                  val bundle = Bundle()
                  when (SPStaticUtils.getString("morelang")) {
                     "chinese" -> bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy.html")
                     "", "system" -> {
                        val language = LanguageUtils.getLanguage(context)
                        if (language.contains("zh")) {
                           bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy.html")
                        } else {
                           bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy_EN.html")
                        }
                     }
                     "english" -> bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy_EN.html")
                  }
                  ActivityUtils.startActivity(context as BaseActivity, WebViewActivity::class.java, bundle)
               }
            }
         }
         "webGuidanceShow" -> {
            val show = webModel.params.show
            when (show) {
               "1" -> {
                  if (context is HomeActivity) {
                     (context as HomeActivity).findViewById<BottomNavigationView>(R.id.bottomNaView).visibility = View.GONE
                  } else if (context is WebViewActivity) {
                     (context as WebViewActivity).findViewById<CrowView>(R.id.iv_back).visibility = View.GONE
                     (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).visibility = View.GONE
                  }
                  show == ""
               }
               "0" -> {
                  if (context is HomeActivity) {
                     (context as HomeActivity).findViewById<BottomNavigationView>(R.id.bottomNaView).visibility = View.VISIBLE
                  } else if (context is WebViewActivity) {
                     (context as WebViewActivity).findViewById<CrowView>(R.id.iv_back).visibility = View.VISIBLE
                     (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).visibility = View.VISIBLE
                  }
               }
            }
         }
         "requestFail" -> {
            if (context is WebViewActivity) {
               (context as WebViewActivity).findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
            } else if (context is HomeActivity) {
               (context as HomeActivity).findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
            }
         }
         "listenInternet" -> {
            val js = webModel.callback + if (NetworkUtils.isConnected()) "(\"1\")" else "(\"0\")"
            webView!!.evaluateJavascript(js) {}
         }
         "shareMiniProgram" -> {
            val params = webModel.params
            if (context is WebViewActivity) {
               (context as WebViewActivity).shareMiniProgram(
                  params.title, params.desc, params.url, params.icon, params.userName, params.path, webModel.callback, webView!!
               )
            } else if (context is HomeActivity) {
               (context as HomeActivity).shareMiniProgram(
                  params.title, params.desc, params.url, params.icon, params.userName, params.path, webModel.callback, webView!!
               )
            }
         }
         "getNotificationOpenState" -> {
            val js = webModel.callback + if (PermissionUtils.isNotificationEnabled(context)) "(\"1\")" else "(\"0\")"
            webView!!.evaluateJavascript(js) {}
         }
         "goToWifi" -> {
            val intent = Intent("android.settings.WIFI_SETTINGS")
            context!!.startActivity(intent)
         }
         "getVersion" -> {
            val version = AppUtils.getAppVersionName()
            val js = webModel.callback + "(\"" + version + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "setGestureBack" -> {
            if (context is WebViewActivity) {
               (context as WebViewActivity).setGestureBack(webModel.params.mode.equals("1"))
               if (!webModel.callback.isNullOrEmpty()) {
                  (context as WebViewActivity).setGestureBackCallback(webModel.callback)
               } else {
                  (context as WebViewActivity).setGestureBackCallback("")
               }
            }
         }
         "webviewClosed" -> {
            val activityStack = ActivityStack.instanceOrNull()
            if (activityStack != null) {
               val stack: Stack<AppCompatActivity>? = activityStack.activityStack
               if (stack != null && stack.size == 1 && context is SelectOrganizationActivity) {
                  AppManager.backToLogin(context)
                  return
               }
            }
            (context as AppCompatActivity).finish()
         }
         "goToSetting" -> {
            AppUtils.launchAppDetailsSettings()
         }
         "getCache" -> {
            val value = SPStaticUtils.getString(CommonVar.WEB_CACHE)
            val js = if (value != null && "" != value) webModel.callback + "('" + value + "')" else webModel.callback + "('null')"
            webView!!.evaluateJavascript(js) {}
         }
         "getToken" -> {
            val token = SPStaticUtils.getString(CommonVar.ACCESS_TOKEN)
            val js = webModel.callback + "('" + token + "')"
            webView!!.evaluateJavascript(js) {}
         }
         "openHomePage" -> {
            SPStaticUtils.put(CommonVar.HOME_TITLE, webModel.params.homeName, true)
            SPStaticUtils.put(CommonVar.MESSAGE_TITLE, webModel.params.messageName, true)
            SPStaticUtils.put(CommonVar.MY_TITLE, webModel.params.myName, true)
            SPStaticUtils.put(CommonVar.HOME_URL, StringUtils.formatSQURL(webModel.params.homeURL))
            SPStaticUtils.put(CommonVar.MESSAGE_URL, StringUtils.formatSQURL(webModel.params.messageURL))
            SPStaticUtils.put(CommonVar.MY_URL, StringUtils.formatSQURL(webModel.params.myURL))
            SPStaticUtils.put(CommonVar.ORG_ID, Uri.parse(webModel.params.homeURL.replace("#/", "")).getQueryParameter("orgId"))
            if (context is SelectOrganizationActivity) {
               ActivityStack.instance().finishAllActivity()
               val webUrl = StringUtils.formatSQURL(SPStaticUtils.getString(CommonVar.WEB_URL))
               SPStaticUtils.put(CommonVar.HOME_WEB_URL, webUrl.replace(HttpsManager.ORG_HOST_URL, HttpsManager.HOME_HOST_URL))
               ActivityUtils.startActivity(context, HomeActivity::class.java)
               return
            }
            val isHome = context is HomeActivity
            webModel.params.lang == ""
            if (!isHome) {
               HttpsManager.languageChanged = 1
               HttpsManager.appLanguage = when (webModel.params.lang) {
                  "zh_CN" -> "zh"
                  "en" -> "en"
                  else -> "system"
               }
               (context as WebViewActivity).finish()
            }
         }
         "passPramToLastView" -> {
            EventBus.getDefault().post(webModel.params.callLastViewJS)
            if (context is WebViewActivity) {
               HttpsManager.lastViewFlag = 1
               HttpsManager.lastViewJs = webModel.params.callLastViewJS
            }
         }
         "setStatusBarColor" -> {
            val params = webModel.params
            val rValue = params.rValue
            if (rValue != null && params.gValue != null && params.bValue != null) {
               val red: Int = rValue
               val green: Int = webModel.params.gValue
               val blue: Int = webModel.params.bValue
               if (webModel.params.rValue == 255 && webModel.params.gValue == 255 && webModel.params.bValue == 255) {
                  CrowView.style = ""
                  RightCornerView.style = ""
                  (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).setTextColor(-16777216)
                  (context as WebViewActivity).findViewById<TextView>(R.id.btn_back).setTextColor(-16777216)
                  StatusBarUtils.setStatusBarMode(context as WebViewActivity, true, false)
               } else {
                  CrowView.style = "change"
                  RightCornerView.style = "changeRightCorner"
                  (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).setTextColor(-1)
                  (context as WebViewActivity).findViewById<TextView>(R.id.btn_back).setTextColor(-1)
                  StatusBarUtils.setStatusBarMode(context as WebViewActivity, false, false)
               }
               val activity = context as WebViewActivity
               activity.findViewById<TextView>(R.id.tv_title).setBackgroundColor(Color.rgb(red, green, blue))
               activity.findViewById<View>(R.id.view3).setBackgroundColor(Color.rgb(red, green, blue))
               activity.window.statusBarColor = Color.rgb(red, green, blue)
               activity.findViewById<CrowView>(R.id.iv_back).setBackgroundColor(Color.rgb(red, green, blue))
               activity.findViewById<RightCornerView>(R.id.aw_tv_right).setBackgroundColor(Color.rgb(red, green, blue))
               activity.findViewById<TextView>(R.id.btn_back).setBackgroundColor(Color.rgb(red, green, blue))
            }
         }
         else -> {
            if (webModel.callback != "") {
               val js = webModel.callback + "(\"no_func\")"
               webView!!.evaluateJavascript(js) {}
            }
         }
      }
   }

   companion object
}
