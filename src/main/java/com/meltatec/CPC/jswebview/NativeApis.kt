/*
 * Bridges a web page to native Android features: the page calls postMessage with a JSON message,
 * WebModelParser turns it into a WebModel and keeps the raw text in WebModel.paramsString, and
 * workWebModel dispatches on the func name. Most branches answer by evaluating the page's callback
 * name with a quoted argument in the same web view. Other branches start activities, request
 * permissions or write SpUtils preferences. Token handling spans checkToken, refreshToken,
 * requestRelogin and autoLoginWithUserInfo, which share requestCount, isChecking and the two
 * timestamps. Methods reached through paramsJson or WebModel.getModelFromLastParams read the last
 * parsed message, so they rely on WebModelParser having run first.
 */
package com.meltatec.CPC.jswebview

import android.Manifest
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
import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.ActivityStack
import app.bootstrap.AppInfo
import app.bootstrap.AppManager
import app.bootstrap.BadgeHelper
import app.bootstrap.CacheUtils
import app.bootstrap.GsonUtils
import app.bootstrap.LanguageUtil
import app.bootstrap.ObjectCache
import app.bootstrap.PermissionUtils
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StatusBarUtils
import app.bootstrap.StringUtils
import app.bootstrap.TimeUtils
import app.bootstrap.ToastUtils
import app.bootstrap.VibrateUtils
import app.bootstrap.CalendarEvent
import app.bootstrap.CalendarHelper
import app.bootstrap.CalendarUtils
import app.holder.IntHolder
import app.holder.StringHolder
import app.holder.JsHolder
import app.push.NotificationHelper
import app.push.NotificationHelper.NotificationConfig
import cn.jpush.android.api.JPushInterface
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.huantansheng.easyphotos.Builder.AlbumBuilder
import com.huantansheng.easyphotos.EasyPhotos
import com.huantansheng.easyphotos.callback.SelectCallback
import com.huantansheng.easyphotos.models.album.entity.Photo
import com.meltatec.CPC.FaceCertification.FaceCertificateActivity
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
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebStorage
import com.yalantis.ucrop.UCrop
import cpc.shared.core.utils.loading.LoadingDialog
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import okhttp3.ResponseBody
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.Stack

/**
 * One bridge is built per web view, and its context is taken from that web view at construction.
 * Casts of that context decide which activity-specific branches apply.
 */
class NativeApis(webView: X5WebView) {
   /**
    * Counts token refresh attempts since the last success. requestRelogin raises it before each
    * try, and its success handler sets it back to zero.
    */
   var requestCount = 0
   /**
    * Set while a checkToken round is in flight, so a second checkToken call is dropped. It is
    * cleared when a callback is sent or when the relogin path ends.
    */
   var isChecking = false
   /**
    * Time of the last server token check. It starts at zero, so the first checkToken call always
    * asks the server.
    */
   private var lastCheckTime: Long = 0
   /**
    * Time of the last refreshToken expiry check. It is first set in init, so calls within 20
    * seconds of construction go through the short-interval rules.
    */
   private var lastRefreshTime: Long

   init {
      lastRefreshTime = System.currentTimeMillis()
   }

   /**
    * Both values are fixed at construction. Branches below cast context to the activity they need,
    * and a cast to a class the host is not throws ClassCastException.
    */
   val context: Context? = webView.context
   val webView: X5WebView? = webView

   /**
    * As with any JavascriptInterface method, this runs on a thread owned by the web view rather
    * than the main thread. The message is handed to an Rx chain whose schedulers come from
    * RxSchedulers.transformer.
    */
   @JavascriptInterface
   fun postMessage(msg: String) {
      // WebModel.webInvoke answers the page through the web view of the last message
      WebModel.webView = webView
      // Observable.just emits the raw text once. WebModelParser in map stores that text in
      // WebModel.paramsString before handleResult runs, and paramsJson and getModelFromLastParams
      // read it later.
      Observable.just(msg)
         .map(WebModelParser())
         .compose(RxSchedulers.transformer(context))
         .subscribe(object : BaseObserver<WebModel>() {
            override fun handleResult(data: WebModel) {
               // Dispatch runs first. The nav bar flag and the network callback are stored
               // afterwards for every message, whatever its func.
               workWebModel(data)
               // Any navBarHidden value other than 1 stores false.
               if (data.params.navBarHidden == 1) {
                  SpUtils.put(PrefKeys.NAV_BAR_HIDDEN, true)
               } else {
                  SpUtils.put(PrefKeys.NAV_BAR_HIDDEN, false)
               }
               // Keeps the callback name in preferences, in addition to the single immediate
               // answer the listenInternet branch sends.
               if (data.func == "listenInternet") {
                  SpUtils.put(PrefKeys.JS_NETWORK_CALLBACK, data.callback)
               }
            }

            // Parse or dispatch failures end here, and the page is not notified.
            override fun handleErrorMessage(message: String) {
            }
         })
   }

   /**
    * Starts a refresh round using the message's own callback as the JavaScript function that
    * receives the new token.
    */
   fun relogin(webModel: WebModel, context: Context) {
      requestRelogin(webModel, context, webModel.callback)
   }

   /**
    * Asks RequestWorksUtils.refreshToken for new tokens and retries through relogin on failure.
    * The retry flag is false on the first attempt and true from the second attempt on.
    */
   fun requestRelogin(webModel: WebModel, context: Context, callbackStr: String) {
      requestCount++
      val isRetry = requestCount > 1
      // Trace with a server that keeps failing while online: count 1 fails and retries, count 2
      // fails and retries, and count 3 fails and falls through to autoLoginWithUserInfo. So three
      // refresh calls are made before a full login.
      RequestWorksUtils.refreshToken(context, CompositeDisposable(), isRetry, object : RequestWorksUtils.ResultCallback<LoginModel> {
         override fun onSuccess(data: LoginModel) {
            requestCount = 0
            SpUtils.put(PrefKeys.ACCESS_TOKEN, data.access_token)
            SpUtils.put(PrefKeys.REFRESH_TOKEN, data.refresh_token)
            SpUtils.put(PrefKeys.EXPIRES_IN, data.expires_in)
            // expires_in is in seconds, so a value of 7200 gives an expiry 7,200,000 ms after now.
            val expiresTime = System.currentTimeMillis() + data.expires_in * 1000
            SpUtils.put(PrefKeys.EXPIRES_TIME, expiresTime)
            // The token is placed inside double quotes, so the page function is called with one
            // string argument, as in cb("token").
            webView!!.evaluateJavascript(callbackStr + "(\"" + data.access_token + "\")") {}
            // Clears the flag set by checkToken so the next check can start.
            isChecking = false
         }

         override fun onError(message: String?) {
            // An offline failure stops the round and shows the web view's no-network state instead
            // of retrying.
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

   /**
    * Logs in again with stored credentials after refreshing fails. The name and password are sent
    * only when the last login came from the login screen and a name is saved; otherwise all three
    * values are empty strings.
    */
   fun autoLoginWithUserInfo(context: Context, callbackStr: String) {
      var localName = ""
      var userName = ""
      var password = ""
      if (ApiClient.loginFrom == "login" && SpUtils.getString("name") != "") {
         userName = SpUtils.getString("name")
         password = SpUtils.getString(PrefKeys.USER_PASSWORD)
         // Names saved by the webLogin branch carry a local: prefix. substring(6) drops those six
         // characters, so local:user1 gives user1 as the local name, while userName keeps the
         // prefix.
         if (userName.contains("local:")) {
            localName = userName.substring(6)
         }
         // Resetting loginFrom means a later auto-login sends empty credentials until loginFrom is
         // set to login again.
         ApiClient.loginFrom = ""
      }

      ApiClient.autoLoginState = 0
      LoadingDialog.getInstance().show(context)
      Observable.just(Any())
         .concatMap { ApiClient.getInstance().apiService.autoLogin(userName, password, localName) }
         .compose(RxSchedulers.transformer(context))
         .subscribe(object : BaseObserver<LoginModel>() {
            override fun onComplete() {
               LoadingDialog.getInstance().dismiss()
            }

            override fun handleResult(data: LoginModel) {
               // Stores the whole login result, including user id and login type, before handing
               // the new access token to the page callback.
               isChecking = false
               SpUtils.put(PrefKeys.USER_ID, data.user_id)
               SpUtils.put(PrefKeys.LOGIN_TYPE, data.login_type)
               SpUtils.put(PrefKeys.ACCESS_TOKEN, data.access_token)
               SpUtils.put(PrefKeys.REFRESH_TOKEN, data.refresh_token)
               SpUtils.put(PrefKeys.EXPIRES_IN, data.expires_in)
               val expiresTime = System.currentTimeMillis() + data.expires_in * 1000
               SpUtils.put(PrefKeys.EXPIRES_TIME, expiresTime)
               webView!!.evaluateJavascript(callbackStr + "(\"" + data.access_token + "\")") {}
            }

            // When online, a failed auto-login wipes all preferences and sets both logged-in flags
            // to false before returning to the login screen. When offline, it only shows a toast,
            // so stored data survives.
            override fun handleErrorMessage(message: String?) {
               isChecking = false
               if (!NetworkUtils.isConnected()) {
                  ToastUtils.show(R.string.please_open_the_network)
               } else {
                  SpUtils.clear()
                  SpUtils.put(PrefKeys.LOCAL_LOGGED_IN, false)
                  SpUtils.put(PrefKeys.ENTERPRISE_LOGGED_IN, false)
                  AppManager.backToLogin(context)
               }
            }
         })
   }

   /**
    * Dispatches one parsed message by its func name. A blank func returns at once, and an unknown
    * one answers no_func when a callback was given. Most branches answer by evaluating
    * callback(value) in the web view.
    */
   @SuppressLint("ObsoleteSdkInt")
   fun workWebModel(webModel: WebModel) {
      val func = webModel.func
      if (StringUtils.isBlank(func)) {
         return
      }

      // drops the web cache for roughly five seconds out of every five minutes
      if ("openHomePage" == func && System.currentTimeMillis() % 300000 < 5000) {
         webView!!.clearCache(true)
      }

      when (func) {
         "setNavRightBtn" -> {
            // This branch assumes the host is a WebViewActivity; the cast throws for any other
            // context.
            val activity = context as WebViewActivity
            if (context == activity) {
               // An empty imageBtn hides both right-hand controls first. The text menu may then be
               // shown again below when show is 1.
               if (StringUtils.isEmpty(webModel.params.imageBtn)) {
                  activity.findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.GONE
                  activity.findViewById<Button>(R.id.btn_image_right).visibility = View.GONE
               }

               // With an image button, the text menu stays hidden and the activity applies the
               // whole model and params itself.
               if (!StringUtils.isEmpty(webModel.params.imageBtn)) {
                  activity.findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.GONE
                  activity.findViewById<Button>(R.id.btn_image_right).visibility = View.VISIBLE
                  activity.applyWebModel(webModel)
                  activity.applyWebParams(webModel.params)
               } else if (Integer.parseInt(webModel.params.show) == 1) {
                  activity.findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.VISIBLE
                  // The three menu lists are rebuilt from scratch each time, starting with fixed
                  // close and refresh entries. Page entries therefore begin at index 2 in titles
                  // and icons.
                  activity.menuTitles.clear()
                  activity.menuIcons.clear()
                  activity.menuFunctions.clear()
                  val refresh = activity.getString(R.string.button_refresh)
                  val close = activity.getString(R.string.button_close)
                  activity.menuTitles.add(close)
                  activity.menuIcons.add("nav_exit")
                  activity.menuTitles.add(refresh)
                  activity.menuIcons.add("nav_refresh")
                  val titles = webModel.params.titles
                  // For titles A,B and images x,y, the lists become titles [close, refresh, A, B]
                  // and icons [nav_exit, nav_refresh, x, y]. Functions are read separately from
                  // the raw message.
                  if (titles.contains(",")) {
                     val paramsObject: JSONObject? = GsonUtils.toJsonObject(WebModel.paramsString).optJSONObject("params")
                     val titleList = webModel.params.titles.split(",")
                     val imageList = webModel.params.images.split(",")
                     for (title in titleList) {
                        activity.menuTitles.add(title)
                     }
                     for (image in imageList) {
                        activity.menuIcons.add(image)
                     }
                     if (paramsObject != null) {
                        // Functions come from keys webString1 to webStringN in the raw params,
                        // where N is the title count. Missing keys are skipped, so menuFunctions
                        // can be shorter than the page titles, and it has no entries for the two
                        // fixed items.
                        for (index in 1..titleList.size) {
                           val key = "webString$index"
                           if (paramsObject.has(key)) {
                              activity.menuFunctions.add(paramsObject.getString(key))
                           }
                        }
                     }
                  } else {
                     activity.menuTitles.add(webModel.params.titles)
                     activity.menuFunctions.add(webModel.params.webString1)
                     // Icon choice for a single title: the given image is used unless the title is
                     // one of the two batch-pass literals, or it is the rule title with no image.
                     // The rule title without an image gets nav_rule, and the batch-pass titles
                     // get nav_partagree. Any other title uses images even when it is empty.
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
                  // A show value other than 1 hides the menu and clears rightBtnState.
                  activity.findViewById<RightCornerView>(R.id.aw_tv_right).visibility = View.GONE
                  ApiClient.rightBtnState = ""
               }
            }
         }
         "passPramToNowView" -> {
            // Runs the page-supplied script text in the current web view through a javascript:
            // URL.
            webView!!.loadUrl("javascript:" + webModel.params.callNowViewJS)
         }
         "QRCode" -> {
            // requestPermissionWithDialog gates the whole flow. Only after it grants are the query
            // parameters saved and the camera permission requested, before the scanner opens with
            // request code 1.
            JsPickFileProcess().requestPermissionWithDialog(6, context as FragmentActivity) { granted ->
               if (granted) {
                  // Turns the raw params object into a query string saved under QR_PARAMS.
                  if (WebModel.paramsString != "") {
                     val paramsText = GsonUtils.toJsonObject(WebModel.paramsString).getString("params")
                     // Braces and double quotes are removed and the pairs are split on commas. So
                     // {"a":"1","b":"2"} becomes a:1,b:2 and then the query &a=1&b=2.
                     val pairs = paramsText.replace("{", "").replace("}", "").replace("\"", "").split(",")
                     var query = ""
                     for (i in 0 until pairs.size) {
                        val parts = pairs[i].split(":")
                        // Text after the first colon is appended with no separator, so a pair
                        // t:1:2 becomes &t=12. Commas inside values also split pairs.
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
                     SpUtils.put(PrefKeys.QR_PARAMS, qrParams)
                  }
                  val activity = context as AppCompatActivity
                  // requestEach emits one Permission here. Denial with rationale shows a toast,
                  // and permanent denial opens the app settings.
                  RxPermissions(activity).requestEach("android.permission.CAMERA").subscribe { permission ->
                     if (permission.granted) {
                        val intent = Intent(context, CaptureActivity::class.java)
                        (context as AppCompatActivity).startActivityForResult(intent, 1)
                     } else if (permission.shouldShowRequestPermissionRationale) {
                        ToastUtils.show("拒绝权限申请")
                     } else {
                        PermissionUtils.goToSettings(context)
                     }
                  }
               }
            }
         }
         "TextToSpeech" -> {
            // Only a WebViewActivity host speaks; other hosts ignore the message.
            if (context is WebViewActivity) {
               val params = webModel.params
               context.speakText(params.gender, params.text)
            }
         }
         "noNetwork" -> {
            val bundle = Bundle()
            // A morelang value of chinese or english picks the asset directly. An empty or system
            // value follows the device language, where any code containing zh gets the Chinese
            // page. Other values leave webUrl unset.
            when (SpUtils.getString("morelang")) {
               "chinese" -> bundle.putString("webUrl", "file:///android_asset/NoNetwork.html")
               "", "system" -> {
                  val language = LanguageUtil.getLanguage(context)
                  if (language.contains("zh")) {
                     bundle.putString("webUrl", "file:///android_asset/NoNetwork.html")
                  } else {
                     bundle.putString("webUrl", "file:///android_asset/NoNetwork_EN.html")
                  }
               }
               "english" -> bundle.putString("webUrl", "file:///android_asset/NoNetwork_EN.html")
            }
            // The host must be a HomeActivity, or the cast throws.
            ActivityJumpUtils.startActivity(context as HomeActivity, WebViewActivity::class.java, bundle)
         }
         "getFontSize" -> {
            // scaledDensity is density times the user's font scale. Density 3.0 with scale 1.15
            // gives about 3.45, which is sent as a string.
            val scaledDensity = MyApplication.getAppContext()!!.resources.displayMetrics.scaledDensity
            val js = webModel.callback + "(\"" + scaledDensity.toString() + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "openThirdPartyApp" -> {
            // Stores the package name in ApiClient. The URL itself is only posted on EventBus
            // here, wrapped in a StringHolder.
            ApiClient.openAppPackage = webModel.params.packageName
            EventBus.getDefault().post(StringHolder(webModel.params.url))
         }
         "systemShare" -> {
            val params = webModel.params
            // Only WebViewActivity and HomeActivity hosts share; any other host does nothing.
            if (context is WebViewActivity) {
               (context as WebViewActivity).systemShare(params.title, params.desc, params.url, params.icon, webModel.callback, webView!!)
            } else if (context is HomeActivity) {
               (context as HomeActivity).systemShare(params.title, params.desc, params.url, params.icon, webModel.callback, webView!!)
            }
         }
         "handleMemory" -> {
            // mode is compared case-insensitively. get reads the preference, and any other mode
            // writes value under key.
            if (webModel.params.mode.lowercase(Locale.getDefault()) == "get") {
               val value = SpUtils.getString(webModel.params.key)
               // An empty or missing value answers the literal text null in single quotes. A
               // stored value is inserted between the quotes as it is.
               val js = if (value != null && "" != value) webModel.callback + "('" + value + "')" else webModel.callback + "('null')"
               webView!!.evaluateJavascript(js) {}
            } else {
               SpUtils.put(webModel.params.key, webModel.params.value)
            }
         }
         "cleanCaches" -> {
            // The script is built first but evaluated only after the app caches and the web view
            // cache are cleared. So the page's 1 arrives after both clearing calls have returned.
            val js = webModel.callback + "(\"1\")"
            CacheUtils.clearAllCache(context)
            webView!!.clearCache(true)
            webView!!.evaluateJavascript(js) {}
         }
         "consultation" -> {
            // The refresh identifier goes to the host: WebViewActivity receives it through
            // setRefreshParam, and HomeActivity through bundleData.
            if (context is WebViewActivity) {
               context.setRefreshParam(webModel.params.refreshIdentifier)
            } else if (context is HomeActivity) {
               context.bundleData = webModel.params.refreshIdentifier
            }
            val params = webModel.params
            // navBarHidden 0 opens a new WebViewActivity; any other value loads the URL in the
            // current web view.
            if (params.navBarHidden == 0) {
               val bundle = Bundle()
               // When both colors are given, the new page gets only the URL and the colors,
               // without title or exit-button settings.
               if (webModel.params.titleRGB != null && webModel.params.bgRGB != null) {
                  bundle.putString("webUrl", webModel.params.url)
                  bundle.putString("titleRGB", webModel.params.titleRGB)
                  bundle.putString("bgRGB", webModel.params.bgRGB)
                  ActivityJumpUtils.startActivity(context, WebViewActivity::class.java, bundle)
                  return
               }
               bundle.putString("webUrl", webModel.params.url)
               bundle.putString("needExitBtn", "${webModel.params.needExitBtn}")
               bundle.putString("title", webModel.params.title)
               // URLs of this chat service start its SDK instead of a web page, once
               // requestPermissionWithDialog grants.
               if (webModel.params.url.startsWith("https://webchat.7moor.com")) {
                  JsPickFileProcess().requestPermissionWithDialog(4, context as FragmentActivity) { granted ->
                     if (granted) {
                        val uri = Uri.parse(webModel.params.url)
                        uri.queryParameterNames
                        val accessId = uri.getQueryParameter("accessId").toString()
                        val clientId = uri.getQueryParameter("clientId").toString()
                        // otherParams must be present, or the !! throws.
                        val otherParams = uri.getQueryParameter("otherParams")!!
                        val stripped = otherParams.replace("{", "").replace("}", "").replace("\"", "")
                        val compact = Regex("\\s").replace(stripped, "")
                        // Reads the value of the first key in otherParams. {"k": "v"} is stripped
                        // to k: v, removing whitespace gives k:v, and parts[1] is v.
                        val parts = compact.trim().split(":")
                        Log.i("", accessId + clientId + parts[1])
                        // The cast assumes a HomeActivity host.
                        kf.sdk.KfStartHelper(context as HomeActivity).initSdkChat(accessId, parts[1], clientId)
                     }
                  }
                  return
               }
               ActivityJumpUtils.startActivity(context, WebViewActivity::class.java, bundle)
               return
            }
            webView!!.loadUrl(params.url)
         }
         "openApp" -> {
            try {
               // Opens the store page for this app's own package. The catch covers devices where
               // starting a market: URI fails.
               val builder = StringBuilder().append("market://details?id=")
               val uri = Uri.parse(builder.append(context!!.packageName).toString())
               val intent = Intent("android.intent.action.VIEW", uri)
               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
               context!!.startActivity(intent)
            } catch (e: Exception) {
               e.printStackTrace()
               ToastUtils.show("您尚未安装任何市场", 0)
            }
         }
         "setMsgBadgeNum" -> {
            (context as HomeActivity).updateBadge(webModel.params.num)
         }
         "logout" -> {
            // Asks NotificationHelper to act on the user's alias with a random sequence number,
            // then clears notifications and stops push delivery.
            val aliasRequest = NotificationConfig()
            aliasRequest.enabled = true
            val sequence = Random().nextInt()
            aliasRequest.action = 3
            aliasRequest.alias = SpUtils.getString(PrefKeys.USER_ID)
            NotificationHelper.getInstance().handleAction(context, sequence, aliasRequest)
            JPushInterface.clearAllNotifications(context)
            JPushInterface.stopPush(context)
            // If the login screen is not already running, logout resets login state, empties the
            // saved URLs and all web storage, finishes every activity and starts LoginActivity.
            if (!AppInfo.isActivityRunning(context, "com.meltatec.CPC.activity.LoginActivity")) {
               SpUtils.put(PrefKeys.IS_LOGIN, false)
               ApiClient.loginFrom = "home"
               SpUtils.put(PrefKeys.WEB_URL, "")
               SpUtils.put(PrefKeys.LAST_WEB_URL, "")
               SpUtils.put(PrefKeys.SAVE_URL_CACHE_VALUE, "")
               WebStorage.getInstance().deleteAllData()
               ActivityStack.get().finishAll()
               ActivityJumpUtils.startActivity(context, LoginActivity::class.java)
               return
            }
            // When LoginActivity is running, only the current activity finishes. A non-empty
            // password param first posts IntHolder(200) on EventBus.
            if (!StringUtils.isEmpty(webModel.params.password)) {
               EventBus.getDefault().post(IntHolder(200))
            }
            (context as AppCompatActivity).finish()
         }
         "getSIMCountryCode" -> {
            var countryCode = ""
            // phone is the telephony service name. Each CountryCodes entry is split on commas, and
            // field 0 is returned when field 1 matches the upper-cased SIM ISO code, so an entry
            // 44,GB matches a SIM reporting gb. No match answers an empty string.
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
            // The model is posted to EventBus in every case. Only when loginFrom is home are the
            // credentials saved and LoginActivity started.
            EventBus.getDefault().post(webModel)
            if (ApiClient.loginFrom == "home") {
               ApiClient.loginFrom = "login"
               // autoLoginWithUserInfo later strips this local: prefix to get the local name.
               SpUtils.put("name", "local:" + webModel.params.username)
               SpUtils.put("passw", webModel.params.password)
               val intent = Intent(context, LoginActivity::class.java)
               context!!.startActivity(intent)
            }
         }
         "changeNavBarHidden" -> {
            // navBarHidden 1 hides the title text and any other value shows it. Hosts other than
            // these two are ignored.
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
            // A check already in flight makes this call return with no answer to the page.
            if (!isChecking) {
               isChecking = true
               val currentTimeMillis = System.currentTimeMillis()
               // The token is read before the server check, so the page gets this same value when
               // the server confirms it.
               val token = SpUtils.getString(PrefKeys.ACCESS_TOKEN)
               var callbackJs = webModel.callback
               // the server is asked at most once every 30 seconds
               if (currentTimeMillis - lastCheckTime > 30000) {
                  lastCheckTime = currentTimeMillis
                  Observable.just(SpUtils.getString(PrefKeys.ACCESS_TOKEN))
                     .concatMap { savedToken: String ->
                        val apiService = ApiClient.getInstance().apiService
                        val language = LanguageUtil.getLanguage(context)
                        apiService.getCheckToken(language, savedToken)
                     }
                     .compose(RxSchedulers.transformer(context))
                     .subscribe(object : BaseObserver<ChackTokenModel>() {
                        override fun handleResult(data: ChackTokenModel) {
                           // An expired exp starts the relogin round, which answers the page with
                           // the new token and clears isChecking itself.
                           if (TimeUtils.isTokenExpired(data.exp, true)) {
                              relogin(webModel, context!!)
                           } else {
                              callbackJs = callbackJs + "(\"" + token + "\")"
                              webView!!.evaluateJavascript(callbackJs) {}
                              isChecking = false
                           }
                        }

                        override fun handleErrorMessage(message: String?) {
                           // Only an invalid_token error triggers relogin; other errors still hand
                           // the stored token to the page.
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
               // Reached when the last server check was under 30 seconds ago. With checks at 0 s
               // and 10 s, the server is asked once and the second call answers from storage.
               callbackJs = callbackJs + "(\"" + token + "\")"
               webView!!.evaluateJavascript(callbackJs) {}
               isChecking = false
            }
         }
         "setAlarmClock" -> {
            // Requires a WebViewActivity host. The calendar event runs from now until one minute
            // later.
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
                  // Result 0 also sets an alarm at the current time. The two other listed results
                  // show failure toasts, and any other value shows nothing.
                  val result = CalendarHelper.insertEvent(context, event)
                  if (result == 0) {
                     val now = System.currentTimeMillis()
                     val calendar = Calendar.getInstance()
                     calendar.timeInMillis = now
                     // Calendar.HOUR is the 12-hour field, so at 15:30 the alarm gets hour 3 and
                     // minute 30.
                     CalendarUtils.setAlarm(context, webModel.params.taskTheme, calendar.get(Calendar.HOUR).toLong(), calendar.get(Calendar.MINUTE), 1)
                     ToastUtils.show("日程写入成功")
                  } else if (result == -1) {
                     ToastUtils.show("写入失败")
                  } else if (result == -2) {
                     ToastUtils.show("没有权限")
                  }
               } else if (permission.shouldShowRequestPermissionRationale) {
                  ToastUtils.show("拒绝权限申请")
               } else {
                  PermissionUtils.goToSettings(context)
               }
            }
         }
         "openH5Vc" -> {
            val js = webModel.callback + "()"
            webView!!.evaluateJavascript(js) {}
         }
         "openGaodMap" -> {
            // Acts only when the map app is missing: it shows a toast, then opens the store page
            // if some app can handle it. An installed map app gets no action here.
            if (!AppInfo.isAppInstalled("com.autonavi.minimap")) {
               ToastUtils.show("您尚未安装高德地图")
               val uri = Uri.parse("market://details?id=com.autonavi.minimap")
               val intent = Intent("android.intent.action.VIEW", uri)
               if (intent.resolveActivity(context!!.packageManager) != null) {
                  context!!.startActivity(intent)
               }
            }
         }
         "getLocation" -> {
            // After the dialog grants, RxPermissions asks for fine and coarse location.
            // requestEach emits once per permission, so the granted branch can run twice.
            JsPickFileProcess().requestPermissionWithDialog(5, context as FragmentActivity) { granted ->
               if (granted) {
                  val activity = context as AppCompatActivity
                  RxPermissions(activity)
                     .requestEach("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION")
                     .subscribe { permission ->
                        if (permission.granted) {
                           // MainActivity hosts answer at once from the location client.
                           // WebViewActivity and HomeActivity restart their own location and keep
                           // the callback name for their answer.
                           if (context is MainActivity) {
                              val client: AMapLocationClient = (context as MainActivity).locationClient!!
                              client.startLocation()
                              // The fix read right after startLocation is the client's last known
                              // one; when it is null, the page gets no answer.
                              val location: AMapLocation? = client.lastKnownLocation
                              if (location != null) {
                                 val errorCode = location.errorCode
                                 val js: String
                                 // Code 0 sends the location as JSON and caches it under LOCATION.
                                 // Code 4 shows a toast and evaluates an empty script. Any other
                                 // code restarts location and calls the callback with no argument.
                                 if (errorCode == 0) {
                                    val model = LocationModel()
                                    model.locationName = location.address
                                    model.latitude = location.latitude
                                    model.longitude = location.longitude
                                    val json = GsonUtils.toJson(model)
                                    ObjectCache.put(PrefKeys.LOCATION, model)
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
                              context.restartLocation()
                              context.setJsCallbackName(webModel.callback)
                           } else if (context is HomeActivity) {
                              context.restartLocation()
                              context.jsCallbackName = webModel.callback
                           }
                        } else if (permission.shouldShowRequestPermissionRationale) {
                           ToastUtils.show("拒绝权限申请")
                        } else {
                           PermissionUtils.goToSettings(context)
                        }
                     }
               }
            }
         }
         "setNavTitle" -> {
            if (context is WebViewActivity) {
               context.setTitleText(webModel.params.title)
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
            // badgeNum must parse as an integer. The same number goes to MyReceiver and to the
            // launcher badge.
            MyReceiver.notificationCount = Integer.parseInt(webModel.params.badgeNum)
            BadgeHelper.updateBadge(Integer.parseInt(webModel.params.badgeNum), context)
         }
         "openCamera" -> {
            // The callback is saved in ApiClient.imgCallback because the photo arrives in the
            // host's activity result for request code 2.
            JsPickFileProcess().requestPermissionWithDialog(2, context as FragmentActivity) { granted ->
               if (granted) {
                  ApiClient.imgCallback = webModel.callback
                  (context as AppCompatActivity).startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 2)
               }
            }
         }
         "getWiFi" -> {
            // Wi-Fi answers a JSON object with SSID and BSSID. 2G, 3G and 4G answer 1, and any
            // other network type, including none, answers 0.
            val js = when (NetworkUtils.getNetworkType()) {
               NetworkUtils.NetworkType.NETWORK_WIFI -> {
                  val ssid = NetworkUtils.getSSID(context)
                  val bssid = NetworkUtils.getBSSID(context)
                  val model = WifiBssidModel()
                  model.BSSID = bssid
                  model.SSID = ssid
                  webModel.callback + "(" + GsonUtils.toJson(model) + ")"
               }
               NetworkUtils.NetworkType.NETWORK_4G,
               NetworkUtils.NetworkType.NETWORK_3G,
               NetworkUtils.NetworkType.NETWORK_2G -> webModel.callback + "(\"1\")"
               else -> webModel.callback + "(\"0\")"
            }
            webView!!.evaluateJavascript(js) {}
         }
         "refreshToken" -> {
            // Intervals since lastRefreshTime work as follows. Over 20 s, expiry is checked: a
            // valid token is answered, otherwise relogin runs, and the timestamp is reset. Under 2
            // s, the call is ignored. From 2 s to 20 s, relogin runs without touching the
            // timestamp. Example: a call 5 s after construction relogs, while a call at 25 s
            // answers the stored token if it is still valid.
            context?.let { ctx ->
               val currentTimeMillis = System.currentTimeMillis()
               val elapsed = currentTimeMillis - lastRefreshTime
               val handled: Boolean
               if (elapsed > 20000) {
                  if (!TimeUtils.isTokenExpired(0L, false)) {
                     val token = SpUtils.getString(PrefKeys.ACCESS_TOKEN)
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
            // Prefix matching ignores case; other class names do nothing.
            if (webModel.params.className.startsWith("CPCCheckPasswordViewController", true)) {
               ActivityJumpUtils.startActivity(context, ValidatePasswordActivity::class.java)
            } else if (webModel.params.className.startsWith("CPCFixPasswordViewController", true)) {
               ActivityJumpUtils.startActivity(context, ChangeNewPasswordActivity::class.java)
            }
         }
         "getTimeZone" -> {
            val js = webModel.callback + "(\"" + TimeUtils.getTimeZone() + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "back" -> {
            // Does nothing when there is no history to go back to.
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
            SpUtils.put(PrefKeys.SAVE_URL_CACHE_VALUE, webModel.params.value)
         }
         "messageShellPop" -> {
            val js = webModel.callback + "(\"true\")"
            webView!!.evaluateJavascript(js) {}
         }
         "recgFaceCamera" -> {
            JsPickFileProcess().requestPermissionWithDialog(6, context as FragmentActivity) { granted ->
               if (granted) {
                  ApiClient.imgCallback = webModel.callback
                  (context as AppCompatActivity).startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), 6)
               }
            }
         }
         "getAppCode" -> {
            // The callback receives the PrefKeys.APP_CODE constant itself rather than a preference
            // read through SpUtils.
            val js = webModel.callback + "(\"" + PrefKeys.APP_CODE + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "vibrate" -> {
            VibrateUtils.vibrate(context, -1)
         }
         "getLanguage" -> {
            val language = LanguageUtil.getLanguage(context)
            val js = webModel.callback + "(\"" + language + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "getImages" -> {
            // Requires a WebViewActivity host, or the cast throws. The upload settings are stored
            // before the album opens.
            JsPickFileProcess().requestPermissionWithDialog(0, context as FragmentActivity) { granted ->
               if (granted) {
                  if (context == context as WebViewActivity) {
                     SpUtils.put("imgCount", webModel.params.imgCount)
                     ApiClient.imgCount = webModel.params.imgCount.trim()
                     val params = webModel.params
                     ApiClient.uploadImgUrl = params.uploadImgUrl
                     SpUtils.put("orgId", params.orgId)
                     SpUtils.put("memberId", webModel.params.memberId)
                     SpUtils.put("appCode", webModel.params.appCode)
                     SpUtils.put("uploadImgUrl", webModel.params.uploadImgUrl)
                     // The album has no camera button. Its count is Integer.parseInt of the
                     // untrimmed imgCount, so a non-numeric or space-padded value throws
                     // NumberFormatException.
                     val builder: AlbumBuilder = EasyPhotos.createAlbum(context as WebViewActivity, false, GlideEngineModel.getInstance())
                     builder.setFileProviderAuthority("com.meltatec.CPC.file.provider")
                     builder.setCount(Integer.parseInt(webModel.params.imgCount))
                     builder.setPuzzleMenu(false)
                     builder.setOriginalMenu(true, true, null)
                     builder.start(object : SelectCallback() {
                        override fun onResult(photos: ArrayList<Photo>, isOriginal: Boolean) {
                           val paths = ArrayList<String>()
                           for (photo in photos) {
                              paths.add(photo.path)
                           }
                           Log.i("file开始传的值", paths.toString())
                           // a single picture goes through cropping first
                           if (ApiClient.imgCount == "1") {
                              ApiClient.imgCallback = webModel.callback
                              // With several photos, only the last URI is kept, because the loop
                              // overwrites path.
                              var path = ""
                              for (photo in photos) {
                                 path = photo.uri.toString()
                              }
                              val activity = context as WebViewActivity
                              val cacheDir = activity.cacheDir
                              // The crop result is written to uCrop.jpg in the cache directory,
                              // replacing any earlier file. It returns with request code 69, the
                              // value of UCrop.REQUEST_CROP.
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
                              // Several photos skip cropping and go to compressAll with their file
                              // paths.
                              PhotoSelectActivity.photoselect.compressAll(context as WebViewActivity, paths, webView, webModel)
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
            // The callback travels in the intent, and request code 666 returns the result to the
            // WebViewActivity host.
            intent.putExtra("callback", webModel.callback)
            ActivityCompat.startActivityForResult(context as WebViewActivity, intent, 666, Bundle())
         }
         "openNativeH5View" -> {
            // type_a and type_b pick the ServiceAgreement or PrivacyPolicy asset by the same
            // language rules as noNetwork; other types do nothing.
            when (webModel.params.type) {
               "type_a" -> {
                  val bundle = Bundle()
                  when (SpUtils.getString("morelang")) {
                     "chinese" -> bundle.putString("webUrl", "file:///android_asset/ServiceAgreement.html")
                     "", "system" -> {
                        val language = LanguageUtil.getLanguage(context)
                        if (language.contains("zh")) {
                           bundle.putString("webUrl", "file:///android_asset/ServiceAgreement.html")
                        } else {
                           bundle.putString("webUrl", "file:///android_asset/ServiceAgreement_EN.html")
                        }
                     }
                     "english" -> bundle.putString("webUrl", "file:///android_asset/ServiceAgreement_EN.html")
                  }
                  ActivityJumpUtils.startActivity(context as BaseActivity, WebViewActivity::class.java, bundle)
               }
               "type_b" -> {
                  val bundle = Bundle()
                  when (SpUtils.getString("morelang")) {
                     "chinese" -> bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy.html")
                     "", "system" -> {
                        val language = LanguageUtil.getLanguage(context)
                        if (language.contains("zh")) {
                           bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy.html")
                        } else {
                           bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy_EN.html")
                        }
                     }
                     "english" -> bundle.putString("webUrl", "file:///android_asset/PrivacyPolicy_EN.html")
                  }
                  ActivityJumpUtils.startActivity(context as BaseActivity, WebViewActivity::class.java, bundle)
               }
            }
         }
         "webGuidanceShow" -> {
            val show = webModel.params.show
            // 1 hides the host's navigation controls, 0 shows them, and other values do nothing.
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
            // Shows the host's no-network layout; other hosts ignore the message.
            if (context is WebViewActivity) {
               (context as WebViewActivity).findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
            } else if (context is HomeActivity) {
               (context as HomeActivity).findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
            }
         }
         "listenInternet" -> {
            // Answers 1 or 0 from the current connection state.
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
            val version = AppInfo.getAppVersionName()
            val js = webModel.callback + "(\"" + version + "\")"
            webView!!.evaluateJavascript(js) {}
         }
         "setGestureBack" -> {
            if (context is WebViewActivity) {
               (context as WebViewActivity).setGestureBack(webModel.params.mode.equals("1"))
               // An empty or null callback clears any earlier one by passing an empty string.
               if (!webModel.callback.isNullOrEmpty()) {
                  (context as WebViewActivity).setGestureBackCallback(webModel.callback)
               } else {
                  (context as WebViewActivity).setGestureBackCallback("")
               }
            }
         }
         "webviewClosed" -> {
            // When the stack holds exactly one activity and the host is a
            // SelectOrganizationActivity, the user returns to login instead of closing that only
            // activity. Otherwise the host finishes.
            val activityStack = ActivityStack.instance
            if (activityStack != null) {
               val stack: Stack<AppCompatActivity>? = activityStack.activities
               if (stack != null && stack.size == 1 && context is SelectOrganizationActivity) {
                  AppManager.backToLogin(context)
                  return
               }
            }
            (context as AppCompatActivity).finish()
         }
         "goToSetting" -> {
            PermissionUtils.goToSettings(context)
         }
         "getCache" -> {
            // Answers the value saved by saveCache, or the literal text null when it is empty.
            val value = SpUtils.getString(PrefKeys.SAVE_URL_CACHE_VALUE)
            val js = if (value != null && "" != value) webModel.callback + "('" + value + "')" else webModel.callback + "('null')"
            webView!!.evaluateJavascript(js) {}
         }
         "getToken" -> {
            val token = SpUtils.getString(PrefKeys.ACCESS_TOKEN)
            // The token goes in single quotes, so an empty token answers an empty string.
            val js = webModel.callback + "('" + token + "')"
            webView!!.evaluateJavascript(js) {}
         }
         "openHomePage" -> {
            // Saves the three tab titles and the three tab URLs, with formatSQURL applied to each
            // URL before saving.
            SpUtils.put(PrefKeys.HOME_TITLE, webModel.params.homeName, true)
            SpUtils.put(PrefKeys.MESSAGE_TITLE, webModel.params.messageName, true)
            SpUtils.put(PrefKeys.MINE_TITLE, webModel.params.myName, true)
            SpUtils.put(PrefKeys.HOME_URL, StringUtils.formatSQURL(webModel.params.homeURL))
            SpUtils.put(PrefKeys.MESSAGE_URL, StringUtils.formatSQURL(webModel.params.messageURL))
            SpUtils.put(PrefKeys.MY_URL, StringUtils.formatSQURL(webModel.params.myURL))
            // Dropping #/ moves the query out of the fragment so getQueryParameter can see it.
            // host/#/page?orgId=7 becomes host/page?orgId=7, and orgId is 7.
            SpUtils.put(PrefKeys.ORG_ID, Uri.parse(webModel.params.homeURL.replace("#/", "")).getQueryParameter("orgId"))
            // From organization selection, every activity is finished and HomeActivity started.
            // LAST_WEB_URL is set to the saved web URL with the organization host replaced by the
            // home host.
            if (context is SelectOrganizationActivity) {
               ActivityStack.get().finishAll()
               val webUrl = StringUtils.formatSQURL(SpUtils.getString(PrefKeys.WEB_URL))
               SpUtils.put(PrefKeys.LAST_WEB_URL, webUrl.replace(ApiClient.ORG_HOST_URL, ApiClient.HOME_HOST_URL))
               ActivityJumpUtils.startActivity(context, HomeActivity::class.java)
               return
            }
            val isHome = context is HomeActivity
            webModel.params.lang == ""
            // Outside HomeActivity, the page is closed and the language choice left pending in
            // ApiClient: zh_CN maps to zh, en stays en, and anything else becomes system. A
            // HomeActivity host only gets the stored settings.
            if (!isHome) {
               ApiClient.settingsPending = 1
               ApiClient.pendingLang = when (webModel.params.lang) {
                  "zh_CN" -> "zh"
                  "en" -> "en"
                  else -> "system"
               }
               (context as WebViewActivity).finish()
            }
         }
         "passPramToLastView" -> {
            // The script is always posted on EventBus; a WebViewActivity host also keeps it as
            // pending in ApiClient.
            EventBus.getDefault().post(JsHolder(webModel.params.callLastViewJS))
            if (context is WebViewActivity) {
               ApiClient.lastViewJsPending = 1
               ApiClient.lastViewJs = webModel.params.callLastViewJS
            }
         }
         "setStatusBarColor" -> {
            val params = webModel.params
            val rValue = params.rValue
            // All three channels must be present. Pure white switches to dark status bar icons
            // with black text; any other color uses light icons with white text, so 40,40,40 gives
            // white text.
            if (rValue != null && params.gValue != null && params.bValue != null) {
               val red: Int = rValue
               val green: Int = webModel.params.gValue
               val blue: Int = webModel.params.bValue
               if (webModel.params.rValue == 255 && webModel.params.gValue == 255 && webModel.params.bValue == 255) {
                  CrowView.style = ""
                  RightCornerView.style = ""
                  (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).setTextColor(Color.BLACK)
                  (context as WebViewActivity).findViewById<TextView>(R.id.btn_back).setTextColor(Color.BLACK)
                  StatusBarUtils.setStatusBarDarkMode(context as WebViewActivity, true, false)
               } else {
                  CrowView.style = "change"
                  RightCornerView.style = "changeRightCorner"
                  (context as WebViewActivity).findViewById<TextView>(R.id.tv_title).setTextColor(Color.WHITE)
                  (context as WebViewActivity).findViewById<TextView>(R.id.btn_back).setTextColor(Color.WHITE)
                  StatusBarUtils.setStatusBarDarkMode(context as WebViewActivity, false, false)
               }
               // Requires a WebViewActivity host. The same rgb color paints the title, view3, the
               // status bar, the back control, the right menu and the back text.
               val activity = context as WebViewActivity
               activity.findViewById<TextView>(R.id.tv_title).setBackgroundColor(Color.rgb(red, green, blue))
               activity.findViewById<View>(R.id.view3).setBackgroundColor(Color.rgb(red, green, blue))
               activity.window.statusBarColor = Color.rgb(red, green, blue)
               activity.findViewById<CrowView>(R.id.iv_back).setBackgroundColor(Color.rgb(red, green, blue))
               activity.findViewById<RightCornerView>(R.id.aw_tv_right).setBackgroundColor(Color.rgb(red, green, blue))
               activity.findViewById<TextView>(R.id.btn_back).setBackgroundColor(Color.rgb(red, green, blue))
            }
         }
         // funcs of the older bridge: each method gets the params of the message as JSON text (a url for the url ones)
         "callCamera" -> callCamera(paramsJson())
         "closeWindow" -> closeWindow(paramsJson())
         "loginBackCall" -> loginBackCall(paramsJson())
         "initApp" -> initApp(paramsJson())
         "initAppNoLogin" -> initAppNoLogin(paramsJson())
         "httpRequest" -> httpRequest(paramsJson())
         "callFmHandler" -> callFmHandler(webModel.params.url)
         "wxLogin" -> wxLogin(paramsJson())
         "save" -> save(paramsJson())
         "showAlbum" -> showAlbum(paramsJson())
         "registerLogin" -> registerLogin(paramsJson())
         "show" -> show(paramsJson())
         "callPhone" -> callPhone(paramsJson())
         "exportToZip" -> exportToZip(paramsJson())
         "scanCode" -> scanCode(paramsJson())
         "callHTTP" -> callHTTP(paramsJson())
         "downloadData" -> downloadData(paramsJson())
         "getFileList" -> getFileList(paramsJson())
         "deleteFile" -> deleteFile(paramsJson())
         "downloadFile" -> downloadFile(webModel.params.url)
         "previewFile" -> previewFile(webModel.params.url)
         "deleteImg" -> deleteImg(paramsJson())
         "forTourist" -> forTourist(paramsJson())
         "showFile" -> showFile(paramsJson())
         "openApplication" -> openApplication(paramsJson())
         "getOfficeAppList" -> getOfficeAppList(paramsJson())
         "installApk" -> installApk(paramsJson())
         "openApk" -> openApk(paramsJson())
         "sendSmsForgetPwdCode" -> sendSmsForgetPwdCode(paramsJson())
         "sendSmsWorkChatCode" -> sendSmsWorkChatCode(paramsJson())
         "getListByUser" -> getListByUser(paramsJson())
         "openWorkGroupChat" -> openWorkGroupChat(paramsJson())
         "getGroupInfo" -> getGroupInfo(paramsJson())
         "createChatGroup" -> createChatGroup(paramsJson())
         "clearChatGroup" -> clearChatGroup(paramsJson())
         "deleteChatMsgByUser" -> deleteChatMsgByUser(paramsJson())
         "deleteChatGroupUserHistroy" -> deleteChatGroupUserHistroy(paramsJson())
         "deleteChatGroupHistroy" -> deleteChatGroupHistroy(paramsJson())
         "getChatGroupsForOrgId" -> getChatGroupsForOrgId(paramsJson())
         "getMemberByGroup" -> getMemberByGroup(paramsJson())
         "getChatGroups" -> getChatGroups(paramsJson())
         "addGroupChatMember" -> addGroupChatMember(paramsJson())
         "removeGroupChatMembers" -> removeGroupChatMembers(paramsJson())
         "getInviteGroupUrl" -> getInviteGroupUrl(paramsJson())
         "checkInviteGroupUrl" -> checkInviteGroupUrl(paramsJson())
         "getChatGroupUsers" -> getChatGroupUsers(paramsJson())
         "quitGroupChat" -> quitGroupChat(paramsJson())
         else -> {
            // Unknown funcs answer no_func only when the page gave a callback.
            if (webModel.callback != "") {
               val js = webModel.callback + "(\"no_func\")"
               webView!!.evaluateJavascript(js) {}
            }
         }
      }
   }

   ///the params of the last message as JSON text
   private fun paramsJson(): String {
      // optString returns an empty string when there is no params field, so the methods below get
      // empty text rather than null.
      return GsonUtils.toJsonObject(WebModel.paramsString).optString("params")
   }

    ////摄像头
    fun callCamera(json: String) {
        // Reads the last parsed message rather than json and saves the upload settings. The camera
        // permission then gates FaceCertificateActivity, started with request code 777.
        val webModel = WebModel.getModelFromLastParams()
        ApiClient.cameraPending = false
        SpUtils.put("imgCount",webModel.params.imgCount)
        SpUtils.put("orgId",webModel.params.orgId)
        SpUtils.put("memberId",webModel.params.memberId)
        SpUtils.put("appCode",webModel.params.appCode)
        SpUtils.put("uploadImgUrl",webModel.params.uploadImgUrl)
        ApiClient.uploadImgUrl = webModel.params.uploadImgUrl
        val rxPermissions = RxPermissions(context as AppCompatActivity)
        rxPermissions.requestEach(Manifest.permission.CAMERA).subscribe(object : Consumer<Permission>{
                override fun accept(permission: Permission?) {
                    if (permission!!.granted) {
                        // The callback is kept in ApiClient.faceCallback for the activity result.
                        ApiClient.faceCallback = webModel.callback
                        val intent = Intent(context, FaceCertificateActivity::class.java)
                        (context as AppCompatActivity).startActivityForResult(intent, 777)
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        ToastUtils.show("拒绝权限申请")
                    } else {
                        //去系统设置页面重新开启权限
                        PermissionUtils.goToSettings(context)
                    }
                }
            })

    }

    ////关闭页面
    fun closeWindow(json: String) {
        (context as AppCompatActivity).finish()
    }

    /**
     * Saves the upload settings and callback and asks for storage read access. The user then picks
     * an album photo, which is cropped with uCrop into the cache file and returned with request
     * code 69.
     */
    @SuppressLint("CheckResult")
    fun loginBackCall(json: String) {
        Log.e("NativeApis", "onNativeCallback: $json")
        val webModel = WebModel.getModelFromLastParams()
        SpUtils.put("imgCount",webModel.params.imgCount)
        SpUtils.put("orgId",webModel.params.orgId)
        SpUtils.put("memberId",webModel.params.memberId)
        SpUtils.put("appCode",webModel.params.appCode)
        SpUtils.put("uploadImgUrl",webModel.params.uploadImgUrl)
        ApiClient.uploadImgUrl = webModel.params.uploadImgUrl
        ApiClient.imgCallback = webModel.callback

        val rxPermissions = RxPermissions(context as WebViewActivity)
        // requestEachCombined emits a single Permission for the whole request.
        rxPermissions.requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe { permission ->   // will emit 1 Permission object
                    if (permission.granted) {
                            EasyPhotos.createAlbum(context as WebViewActivity, false, GlideEngineModel.getInstance())//参数说明：上下文，是否显示相机按钮，[配置Glide为图片加载引擎]
                                    .setFileProviderAuthority("com.meltatec.CPC.file.provider")
                                    .start(object : SelectCallback() {
                                        override fun onResult(resultPhotos: ArrayList<Photo>?, resultFlag: Boolean) {
                                            var path: String = ""
                                            // Only the last selected photo is cropped.
                                            resultPhotos!!.forEach {
                                                path = it.uri.toString()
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
                        if (permission.shouldShowRequestPermissionRationale){
                            ToastUtils.show("拒绝权限申请")
                        }else{
                            //去系统设置页面重新开启权限
                            PermissionUtils.goToSettings(context)
                        }
                    }
                }
    }


    ///JS执行结果无需处理
    object IgnoreResult : ValueCallback<String> {
        /**
         * Discards the value the web view returns from an evaluated script.
         */
        override fun onReceiveValue(s: String) {

        }
    }

    /////初始化
    fun initApp(json: String) {
        if (!ApiClient.isLogin()) {}

    }

    /////初始化
    fun initAppNoLogin(json: String) {
        // Copies the language and callback from the last parsed message into ApiClient.
        val webModel = WebModel.getModelFromLastParams()
        ApiClient.lang = webModel.params.lang
        ApiClient.imgCallback = webModel.callback

    }

    fun httpRequest(json: String) {
        if (!ApiClient.isLogin()) return
    }

    /////添加url跳转到CFmActivity
    fun callFmHandler(url: String) {
        // Starts the activity registered for this action string, with the URL as an extra; a null
        // context starts nothing.
        val intent = Intent("com.meltatec.CPC.activity.CFmActivity")
        intent.putExtra("url", url)
        context?.startActivity(intent)
    }

    fun wxLogin(json: String) {
        // Only the redirect entry in ApiClient.cache is set here.
        ApiClient.cache["redirectUri"] = "testapp://www.sample.example"
    }

    ///解析JS传入的参数
    private class WebModelParser : Function<String, WebModel> {
        /**
         * Stores the raw message in WebModel.paramsString before returning. paramsJson and
         * WebModel.getModelFromLastParams read that stored text afterwards.
         */
        override fun apply(json: String): WebModel {
            val params = GsonUtils.fromJson(json, WebModel::class.java)
            Log.e("https", json)
            WebModel.paramsString = json
            return params
        }
    }

    ////保存上传图片所需的参数
    fun save(json: String) {

        // Persists the five upload settings from the last message and mirrors uploadImgUrl in
        // ApiClient.
        val webModel = WebModel.getModelFromLastParams()
        SpUtils.put("imgCount",webModel.params.imgCount)
        SpUtils.put("orgId",webModel.params.orgId)
        SpUtils.put("memberId",webModel.params.memberId)
        SpUtils.put("appCode",webModel.params.appCode)
        SpUtils.put("uploadImgUrl",webModel.params.uploadImgUrl)
        ApiClient.uploadImgUrl = webModel.params.uploadImgUrl
    }

    ////拍照并裁剪
    fun showAlbum(json: String) {
        // After storage read access is granted, the photo is taken with EasyPhotos.createCamera,
        // then cropped to the cache file and returned with request code 69.
        val rxPermissions = RxPermissions(context as WebViewActivity)
        val webModel = WebModel.getModelFromLastParams()
        rxPermissions.requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe { permission ->   // will emit 1 Permission object
                    if (permission.granted) {

                        SpUtils.put("imgCount",webModel.params.imgCount)
                        SpUtils.put("orgId",webModel.params.orgId)
                        SpUtils.put("memberId",webModel.params.memberId)
                        SpUtils.put("appCode",webModel.params.appCode)
                        SpUtils.put("uploadImgUrl",webModel.params.uploadImgUrl)
                        ApiClient.uploadImgUrl = webModel.params.uploadImgUrl
                        EasyPhotos.createCamera(context as WebViewActivity)
                                .setFileProviderAuthority("com.meltatec.CPC.file.provider")
                                .start(object : SelectCallback() {
                                    override fun onResult(resultPhotos: ArrayList<Photo>?, resultFlag: Boolean) {
                                        var path: String = ""
                                        resultPhotos!!.forEach {
                                            path = it.uri.toString()
                                        }
                                        ApiClient.imgCallback = webModel.callback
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
                        if (permission.shouldShowRequestPermissionRationale){
                            ToastUtils.show("拒绝权限申请")
                        }else{
                            //去系统设置页面重新开启权限
                            PermissionUtils.goToSettings(context)
                        }
                    }
                }
    }

    ///绑定用户的设备号
    fun registerLogin(json: String) {

    }

    ///手机拍照查看
    fun show(json: String) {
        // The only effect is a toast, shown in debug builds.
        urlToast("已调用camera")
    }

    fun callPhone(json: String) {

    }

    fun exportToZip(json: String) {
        // json must be a map with a fileUrls list; a missing list makes the cast throw. Each
        // non-empty URL is downloaded through downFile, and the response is dropped.
        val map = GsonUtils.fromJson(json, MutableMap::class.java) as Map<String, Any>
        val fileUrls = map["fileUrls"] as List<String>
        for (i in fileUrls.indices) {
            val url = fileUrls[i]
            if (url != null && !url.isEmpty()) {
                ApiClient.getInstance().apiService.downFile(ApiClient.lang, url)
                        .compose(RxSchedulers.transformer(context))
                        .subscribe(object : BaseObserver<ResponseBody>() {
                            override fun handleResult(data: ResponseBody) {}
                            override fun handleErrorMessage(message: String) {}
                        })

            }
        }

    }

    fun scanCode(json: String) {

    }

    fun callHTTP(json: String) {
        // Sends the page's remoteAPI description through the callHTTP endpoint and routes the
        // reply by the last two path segments of its url.
        val webModel = WebModel.getModelFromLastParams()
        //网络请求
        val remoteApi = GsonUtils.fromJson(webModel.params.remoteAPI, Map::class.java)
        val url = remoteApi["url"].toString() + ""
        val params = remoteApi["params"] as MutableMap<String, String>
        // Copies orgId from the url when params lacks it. For a/b?orgId=12/x&k=1, the text between
        // = and & is 12/x, which is cut at the slash to 12.
        if (!params.containsKey("orgId")) {
            val orgIdIndex = url.indexOf("orgId")
            if (orgIdIndex > -1) {
                val start = url.indexOf("=", orgIdIndex)
                if (start > -1) {
                    val end = url.indexOf("&", start)
                    var orgId = url.substring(start + 1, if (end > -1) end else url.length).trim { it <= ' ' }
                    if (orgId.indexOf("/") > -1) {
                        orgId = orgId.substring(0, orgId.indexOf("/"))
                    }
                    params["orgId"] = orgId
                    // params is the map inside remoteApi, so serialising remoteApi again carries
                    // the added orgId into the request.
                    webModel.params.remoteAPI = GsonUtils.toJson(remoteApi)
                }
            }
        }
        // The reply arrives as a map. Any error goes to the second consumer, which shows a
        // bad-network toast and leaves the page unanswered.
        ApiClient.getInstance().apiService
                .callHTTP(ApiClient.lang, webModel.params.remoteAPI)
                .compose(RxSchedulers.transformer(context))
                .subscribe(object : Consumer<Map<String, Any>> {
                    override fun accept(s: Map<String, Any>) {
                        // A url ending in api/auth/changePassword is routed as
                        // auth/changePassword. Unmatched paths pass the whole reply to webInvoke.
                        when (Uri.parse(url).pathSegments.takeLast(2).joinToString("/")) {
                            "auth/getWeiXinCodePic" -> {
                                val ss = (s["info"] as MutableMap<*, *>)["avatar"]
                                Log.e("getWeiXinCodePic", ss.toString() + "")
                            }
                            "auth/changePassword", "auth/getAuthKey" -> {
                                // These two answer through a model rebuilt from the last parsed
                                // message, with remoteAPI set to the request that was sent.
                                val model = WebModel.getModelFromLastParams()
                                model.params.remoteAPI = GsonUtils.toJson(remoteApi)
                                model.webInvoke(GsonUtils.toJson(s))
                            }
                            "org/gtGridGroupMemberList" -> {
                                val orgInfoList: List<Any>?
                                try {
                                    orgInfoList = s["orgInfoList"] as List<Any>?
                                    if (orgInfoList != null) {
                                        if (ApiClient.isInDebug) Log.e("webInvoke1:", GsonUtils.toJson(s))
                                    } else if (ApiClient.isInDebug) Log.e("webInvoke2:", GsonUtils.toJson(s))
                                    webModel.webInvoke(GsonUtils.toJson(s))
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }

                            }
                            "auth/findUserOrgId" -> {
                                val list = s["data"] as List<Any>?
                                if (list != null && !list.isEmpty()) {
                                    if (ApiClient.isInDebug) Log.e("webInvoke1:", list!!.get(0) as String?)
                                } else if (ApiClient.isInDebug) Log.e("webInvoke2:", GsonUtils.toJson(s))
                                webModel.webInvoke(GsonUtils.toJson(s))
                            }
                            "org/getOrgAndMemberList" -> {
                                // Only the data list is passed on, not the whole reply.
                                val list = s["data"] as List<Any>?
                                if (ApiClient.isInDebug) Log.e("webInvoke:", GsonUtils.toJson(list)!!)
                                webModel.webInvoke(GsonUtils.toJson(list))
                            }
                            "auth/checkAuthForZzzx" -> webModel.webInvoke(GsonUtils.toJson(s))
                            "auth/loginByAuthKey" -> {
                                var data: Any? = s["data"]
                                data = if (data == null) true else false
                                if (ApiClient.isInDebug) Log.e("loginByAuthKey:", data.toString() + "  " + (if (data) "表示map是null;" else "表示map非null;"))
                                webModel.webInvoke(GsonUtils.toJson(s))
                            }
                            else -> webModel.webInvoke(GsonUtils.toJson(s))
                        }
                    }
                }, Consumer<Throwable> { ToastUtils.show(R.string.bad_network) })
    }

    /**
     * Toasts only when ApiClient.isInDebug is set. The handlers below use it to report their call
     * names.
     */
    private fun urlToast(url: String) {
        if (ApiClient.isInDebug) ToastUtils.show(url)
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
        // Non-empty json is parsed as a map and shown in a debug toast.
        if (!json.isEmpty()) {
            val map = GsonUtils.fromJson(json, MutableMap::class.java)
            urlToast("已调用forTourist $map")
        }
    }

    /////查看文件 SD卡文件路径
    fun showFile(json: String) {
        // Both branches pass text through urlToast, so the only effect is a debug toast. The same
        // holds for every handler below built this way.
        if (ApiClient.isServer()) urlToast("已调用showFile检查SD卡") else urlToast("已调用showFile")

    }

    /////打开指定账号客户端
    fun openApplication(json: String) {
        if (ApiClient.isServer()) urlToast("已调用openApplication") else urlToast("已调用openApplication")

    }

    /////获取所有app和客户端
    fun getOfficeAppList(json: String) {
        if (ApiClient.isServer()) urlToast("已调用getOfficeAppList") else urlToast("已调用getOfficeAppList")

    }

    /////安装客户端APP
    fun installApk(json: String) {
        if (ApiClient.isServer()) urlToast("已调用installApk") else urlToast("已调用installApk")

    }

    /////打开特定客户端APP
    fun openApk(json: String) {
        if (ApiClient.isServer()) urlToast("已调用openApk") else urlToast("已调用openApk")

    }

    ////根据用户号码发短信

    fun sendSmsForgetPwdCode(json: String) {
        if (ApiClient.isServer()) urlToast("已调用sendSmsForgetPwdCode") else urlToast("已调用sendSmsForgetPwdCode")

    }


    ////根据用户号码发短信
    fun sendSmsWorkChatCode(json: String) {
        if (ApiClient.isServer()) urlToast("已调用sendSmsWorkChatCode") else urlToast("已调用sendSmsWorkChatCode")

    }

    ///根据user获取本地用户的数据触发内容
    fun getListByUser(json: String) {
        if (ApiClient.isServer()) urlToast("已调用getListByUser") else urlToast("已调用getListByUser")

    }

    ///点击人物加载聊天
    fun openWorkGroupChat(json: String) {

    }

    ///获取群组信息
    fun getGroupInfo(json: String) {
        if (ApiClient.isServer()) urlToast("已调用getGroupInfo") else urlToast("已调用getGroupInfo")

    }

    ///创建群组
    fun createChatGroup(json: String) {
        if (ApiClient.isServer()) urlToast("已调用createChatGroup") else urlToast("已调用createChatGroup")

    }

    ///解散群
    fun clearChatGroup(json: String) {
        if (ApiClient.isServer()) urlToast("已调用clearChatGroup") else urlToast("已调用clearChatGroup")

    }

    ///删除单人的消息
    fun deleteChatMsgByUser(json: String) {
        if (ApiClient.isServer()) urlToast("已调用deleteChatMsgByUser") else urlToast("已调用deleteChatMsgByUser")

    }

    ///删除单人的消息记录
    fun deleteChatGroupUserHistroy(json: String) {
        if (ApiClient.isServer()) urlToast("已调用deleteChatGroupUserHistroy") else urlToast("已调用deleteChatGroupUserHistroy")

    }

    ///删除多人的消息记录
    fun deleteChatGroupHistroy(json: String) {
        if (ApiClient.isServer()) urlToast("已调用deleteChatGroupHistroy") else urlToast("已调用deleteChatGroupHistroy")

    }

    ///获取全部群列表
    fun getChatGroupsForOrgId(json: String) {
        if (ApiClient.isServer()) urlToast("已调用getChatGroupsForOrgId") else urlToast("已调用getChatGroupsForOrgId")

    }

    ///用户是否在群里面
    fun getMemberByGroup(json: String) {
        if (ApiClient.isServer()) urlToast("已调用getMemberByGroup") else urlToast("已调用getMemberByGroup")

    }

    ///根据多个群的id获取群名&&用户
    fun getChatGroups(json: String) {
        if (ApiClient.isServer()) urlToast("已调用getChatGroups") else urlToast("已调用getChatGroups")

    }

    ///添加群成员，或者邀请进群
    fun addGroupChatMember(json: String) {
        if (ApiClient.isServer()) urlToast("已调用addGroupChatMember") else urlToast("已调用addGroupChatMember")

    }

    ///移除群成员
    fun removeGroupChatMembers(json: String) {
        if (ApiClient.isServer()) urlToast("已调用removeGroupChatMembers") else urlToast("已调用removeGroupChatMembers")

    }

    ///获取邀请成员的链接，好友扫码加群
    fun getInviteGroupUrl(json: String) {
        if (ApiClient.isServer()) urlToast("已调用getInviteGroupUrl") else urlToast("已调用getInviteGroupUrl")

    }

    ///好友扫码/链接加群，验证有效性
    fun checkInviteGroupUrl(json: String) {
        if (ApiClient.isServer()) urlToast("已调用checkInviteGroupUrl") else urlToast("已调用checkInviteGroupUrl")


    }

    ///查询所有群成员
    fun getChatGroupUsers(json: String) {
        if (ApiClient.isServer()) urlToast("已调用getChatGroupUsers") else urlToast("已调用getChatGroupUsers")


    }

    ///完全退出群组
    fun quitGroupChat(json: String) {
        if (ApiClient.isServer()) urlToast("已调用quitGroupChat") else urlToast("已调用quitGroupChat")

    }

   companion object
}
