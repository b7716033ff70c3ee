/*
 * Starts the app's third-party services and handles the login and logout transitions. initAllSdks
 * runs the X5 web engine setup, crash reporting, both push clients, the WeChat registration and
 * the app-config request one after another, while initAMap is called on its own. logout and
 * navigateAfterLogin share SpUtils state. Before clearing the cached organisation entry
 * (SAVE_URL_CACHE_VALUE), logout copies it under a key equal to the user id, and
 * navigateAfterLogin reads that key back to choose between the home page and organisation
 * selection. fetchAppInfo seeds a default news address, and AppInfoObserver replaces the news
 * settings when the server replies.
 */
package app.bootstrap

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.util.Log
import app.api.ApiClient
import app.api.RxSchedulers
import app.push.NotificationHelper
import app.push.NotificationHelper.NotificationConfig
import cn.jiguang.api.JCoreInterface
import cn.jpush.android.api.JPushInterface
import com.amap.api.location.AMapLocationClient
import com.amap.api.maps2d.MapsInitializer
import com.amap.api.services.core.ServiceSettings
import com.igexin.sdk.IUserLoggerInterface
import com.igexin.sdk.PushManager
import com.meltatec.CPC.MyApplication
import com.meltatec.CPC.activity.HomeActivity
import com.meltatec.CPC.activity.LoginActivity
import com.meltatec.CPC.activity.SelectOrganizationActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.AppInfoModel
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.tencent.smtt.sdk.QbSdk
import com.tencent.smtt.sdk.WebStorage
import com.tencent.smtt.sdk.WebView
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Random

/**
 * App 启动引导：SDK 初始化（X5 / 崩溃 / 推送 / 微信 / 高德）、登录后跳转、退出登录与 APP 配置获取。
 */
class AppStarter {

    /** 初始化高德：隐私合规声明与 Key 设置 */
    fun initAMap(context: Context?) {
        // Privacy consent and display flags are set on both the search settings and the location
        // client before any API key is applied.
        ServiceSettings.updatePrivacyAgree(context, true)
        ServiceSettings.updatePrivacyShow(context, true, true)
        AMapLocationClient.updatePrivacyAgree(context, true)
        AMapLocationClient.updatePrivacyShow(context, true, true)
        // One stored key is given to the map, search and location components, so all three share
        // whatever value PrefKeys.AMAP_KEY holds.
        val key = SpUtils.getString(PrefKeys.AMAP_KEY)
        MapsInitializer.setApiKey(key)
        ServiceSettings.getInstance().setApiKey(key)
        AMapLocationClient.setApiKey(key)
    }

    /** 获取 APP 配置结果：缓存新闻开关与新闻地址 */
    private class AppInfoObserver : BaseObserver<AppInfoModel>() {
        /**
         * Each field is cached only when present, so a null field leaves the earlier value in
         * place, including the default news address that fetchAppInfo writes.
         */
        override fun handleResult(data: AppInfoModel) {
            data.CPCMPM_news_show?.let {
                // The news switch arrives as a string and is stored as an int, so "1" becomes 1; a
                // non-numeric value makes Integer.parseInt throw.
                SpUtils.putInt(PrefKeys.NEWS_SHOW, Integer.parseInt(it))
            }
            data.CPCMPM_news_url?.let {
                SpUtils.putString(PrefKeys.NEWS_URL, it)
            }
        }

        /**
         * Errors are ignored, so a failed request keeps whatever news settings were cached before.
         */
        override fun handleErrorMessage(content: String) {}
    }

    /** x5内核初始化完成回调 */
    private class X5InitCallback : QbSdk.PreInitCallback {
        /**
         * isX5 tells whether the X5 core or the system WebView ended up in use; the value is only
         * logged.
         */
        override fun onViewInitFinished(isX5: Boolean) {
            Log.d("app", " onViewInitFinished is $isX5")
        }

        override fun onCoreInitFinished() {}
    }

    companion object Setup {
        /** TBS X5 浏览器环境初始化 */
        fun initX5() {
            // x5內核初始化接口
            QbSdk.setDownloadWithoutWifi(true)
            // These settings are handed over before initX5Environment runs, and the environment is
            // started on the application context rather than on a caller's context.
            val map = HashMap<String, Any>()
            map["use_dexloader_service"] = true
            map["use_speedy_classloader"] = true
            QbSdk.initTbsSettings(map)
            val cb = X5InitCallback()
            QbSdk.initX5Environment(MyApplication.getAppContext(), cb)
        }

        /** 按顺序初始化 X5、崩溃、推送、微信等原生 SDK */
        fun initAllSdks(context: Context?) {
            // The calls run strictly in this order, and fetchAppInfo ends the chain by subscribing
            // to the app-config request.
            initX5()//TBS X5浏览器
            initCrashReport(context)//崩溃上报
            initPush(context)//个推
            initJPush(context)//极光推送
            initWeChat(context)//微信
            fetchAppInfo(context)//新闻开关和地址
        }

        /** 崩溃上报：附带 X5 崩溃信息，仅主进程（或无法获取进程名时）上报 */
        fun initCrashReport(context: Context?) {
            // context must be non-null here, because the !! throws otherwise.
            val packageName = context!!.packageName
            // The current process name decides below whether this process uploads reports.
            val processName = getProcessName(android.os.Process.myPid())
            val strategy = CrashReport.UserStrategy(context)
            strategy.setCrashHandleCallback(object : CrashReport.CrashHandleCallback() {
                override fun onCrashHandleStart(
                    crashType: Int,
                    errorType: String?,
                    errorMessage: String?,
                    errorStack: String?
                ): Map<String, String> {
                    val map = LinkedHashMap<String, String>()
                    // Attaches the X5 engine's own crash details to every report under the key
                    // x5crashInfo.
                    val x5WebView = WebView.getCrashExtraMessage(context)
                    map["x5crashInfo"] = x5WebView
                    return map
                }

                override fun onCrashHandleStart2GetExtraDatas(
                    crashType: Int,
                    errorType: String?,
                    errorMessage: String?,
                    errorStack: String?
                ): ByteArray? {
                    // Returns a fixed byte payload as extra data; if encoding fails, the stack
                    // trace is printed and no extra data is sent.
                    return try {
                        "Extra data.".toByteArray(charset("UTF-8"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
            })
            // Uploads only from the main process, whose name equals the package name, or when the
            // name could not be read; for example, a process named package:push gets false.
            strategy.setUploadProcess(processName == null || processName == packageName)
            CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy)
        }

        /** 个推初始化 */
        fun initPush(context: Context?) {
            PushManager.getInstance().initialize(context)
            // Every push SDK log line is forwarded to Logcat under the tag PUSH_LOG.
            PushManager.getInstance().setDebugLogger(context, IUserLoggerInterface { s -> Log.i("PUSH_LOG", s) })
        }

        /** 极光推送初始化 */
        fun initJPush(context: Context?) {
            JPushInterface.setDebugMode(true)
            JPushInterface.init(context)
            JCoreInterface.testCountryCode("us")
            // The launcher badge is reset to zero during startup.
            BadgeHelper.updateBadge(0, context)
        }

        /** 微信 SDK 注册 */
        fun initWeChat(context: Context?) {
            WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true).registerApp("YOUR_WECHAT_APP_ID")
        }

        /** 退出登录：删除推送别名、停止极光推送，清除登录缓存后回到登录页 */
        fun logout(context: Context?) {
            // The alias, set to the saved user id, goes to NotificationHelper with action 3,
            // whereas navigateAfterLogin uses action 2; each call carries a fresh random id.
            val config = NotificationConfig()
            val id = Random().nextInt()
            config.enabled = true
            config.action = 3
            config.alias = SpUtils.getString(PrefKeys.USER_ID)
            NotificationHelper.getInstance().handleAction(context, id, config)
            // 极光推送清理
            JPushInterface.clearAllNotifications(context)
            // Push cleanup runs even when the login page is already open; only the state reset
            // below depends on that check.
            JPushInterface.stopPush(context)
            // 判断 APP 是否已经存在登录页
            if (!AppInfo.isActivityRunning(context, "com.meltatec.CPC.activity.LoginActivity")) {
                // 退出登录，清空登录状态
                SpUtils.putBoolean(PrefKeys.IS_LOGIN, false)
                // ApiClient.loginFrom is set to home before the login page opens.
                ApiClient.loginFrom = "home"
                // The organisation entry is read before SAVE_URL_CACHE_VALUE is cleared below.
                // Storing it under the user id lets navigateAfterLogin find it on that user's next
                // login and skip organisation selection.
                val user_id = SpUtils.getString(PrefKeys.USER_ID)
                val userInfo = SpUtils.getString(PrefKeys.SAVE_URL_CACHE_VALUE)
                // 缓存最近一条登录的单位信息
                if (user_id.isNotEmpty()) {
                    // The entry is saved only when both the user id and the entry are non-empty,
                    // so an empty value never overwrites an organisation saved earlier.
                    if (userInfo.isNotEmpty()) {
                        SpUtils.putString(user_id, userInfo)
                    }
                }
                // These session URLs are blanked so nothing from the old session is reused, while
                // HOME_URL is left as it is.
                SpUtils.putString(PrefKeys.WEB_URL, "")
                SpUtils.putString(PrefKeys.LAST_WEB_URL, "")
                SpUtils.putString(PrefKeys.SAVE_URL_CACHE_VALUE, "")
                //清空Xweb缓存数据
                WebStorage.getInstance().deleteAllData()
                // Other activities are finished before the login page starts, leaving only the
                // current one beneath it.
                ActivityStack.get().finishAllExceptCurrent()
                ActivityJumpUtils.startActivity(context, LoginActivity::class.java)
            }
        }

        /** 读取 /proc/<pid>/cmdline 获取进程名，读取失败时返回 null */
        fun getProcessName(pID: Int): String? {
            var reader: BufferedReader? = null
            try {
                // /proc/<pid>/cmdline holds the command line with NUL separators and no newline,
                // so readLine returns the whole content; an empty file gives null, which is
                // returned unchanged.
                reader = BufferedReader(FileReader("/proc/$pID/cmdline"))
                var processName = reader.readLine()
                if (!TextUtils.isEmpty(processName)) {
                    // Trimming every char up to a space strips the trailing NUL bytes as well as
                    // whitespace, so the name can be compared with the package name.
                    processName = processName.trim { it <= ' ' }
                }
                return processName
            } catch (throwable: Throwable) {
                // Any failure, including a missing /proc entry, is printed and falls through to
                // return null.
                throwable.printStackTrace()
            } finally {
                try {
                    reader?.close()
                } catch (exception: IOException) {
                    exception.printStackTrace()
                }
            }
            return null
        }

        /** 登录后设置推送别名，并跳转到首页或选择单位页 */
        fun navigateAfterLogin(
            context: Context?,
            access_token: String,
            refresh_token: String,
            user_id: String,
            login_name: String,
            login_type: String,
            name: String?,
            lang: String
        ) {
            // Push is resumed if an earlier logout stopped it, before the new alias is sent.
            if (JPushInterface.isPushStopped(context)) {
                JPushInterface.resumePush(context)
            }
            val config = NotificationConfig()
            val id = Random().nextInt()
            config.action = 2
            config.alias = user_id
            config.enabled = true
            // context must be non-null here, and the alias call receives its application context.
            NotificationHelper.getInstance().handleAction(context!!.applicationContext, id, config)

            //跳转URL*
            val webUrl = SpannableStringBuilder()
            // A non-empty value under the user id is the organisation entry that logout saved. It
            // decides both the base URL here and the target screen below.
            val userInfo = SpUtils.getString(user_id)
            I18nUtils.applySavedLanguage(context)
            if (userInfo.isNotEmpty()) {
                // 有默认单位，直接进入首页
                SpUtils.putString(PrefKeys.SAVE_URL_CACHE_VALUE, userInfo)
                // In the home case, the entry becomes the current organisation cache and the URL
                // starts with wapUrl followed by /#/.
                webUrl.append(ApiClient.wapUrl + "/#/")
            } else {
                // 无默认单位，先选择单位
                webUrl.append(ApiClient.chooseOrgUrl)
            }
            // Parameters follow in a fixed order, for example
            // wapUrl/#/?access_token=A&refresh_token=R&login_name=…. Only login_name and name are
            // URI-encoded; the tokens, login_type and user_id are appended as given.
            webUrl.append("?access_token=")
            webUrl.append(access_token)
            webUrl.append("&refresh_token=")
            webUrl.append(refresh_token)
            webUrl.append("&login_name=")
            webUrl.append(Uri.encode(login_name))
            webUrl.append("&login_type=")
            webUrl.append(login_type)
            webUrl.append("&name=")
            // A null or empty name leaves the name parameter present but with an empty value.
            if (!TextUtils.isEmpty(name)) {
                webUrl.append(Uri.encode(name))
            }
            webUrl.append("&user_id=")
            webUrl.append(user_id)
            webUrl.append("&app_id=app_mpm_android")
            webUrl.append("&appOrgType=group_1")
            webUrl.append("&apptype=mpm")
            // appTypeCode is 2 only when the stored app type is exactly "2"; any other or missing
            // value gives 1.
            if (SpUtils.getString(PrefKeys.APP_TYPE) == "2") {
                webUrl.append("&appTypeCode=2")
            } else {
                webUrl.append("&appTypeCode=1")
            }
            webUrl.append("&hideHeader=1")
            webUrl.append("&lang=$lang")
            // The full URL is passed to the next screen in this Bundle under webUrl and is also
            // saved as WEB_URL and LAST_WEB_URL.
            val intent = Bundle()
            intent.putString("webUrl", webUrl.toString())
            SpUtils.putString(PrefKeys.WEB_URL, webUrl.toString())
            //保存最新的URL
            SpUtils.putString(PrefKeys.LAST_WEB_URL, webUrl.toString())
            if (userInfo.isNotEmpty()) {
                // 有默认单位，直接进入首页
                SpUtils.putString(PrefKeys.HOME_URL, webUrl.toString())
                // Only the home branch records HOME_URL and finishes the caller, which must then
                // be an Activity; the organisation branch leaves the caller open.
                ActivityJumpUtils.startActivity(context, HomeActivity::class.java,intent)
                (context as Activity).finish()
            } else {
                // 无默认单位，先选择单位
                ActivityJumpUtils.startActivity(context, SelectOrganizationActivity::class.java, intent)
            }
        }

        /** 获取 APP 配置：新闻开关与新闻地址，缓存到 SP */
        fun fetchAppInfo(context: Context?) {
            // 读取新闻开关缓存
            SpUtils.getInt(PrefKeys.NEWS_SHOW)
            // 检查 APP 新闻地址本地缓存
            val newsUrl = SpUtils.getString(PrefKeys.NEWS_URL)
            // Nothing stored yet (an empty string) gets the default address.
            if (newsUrl.isEmpty()) {
                // A stored non-empty address is kept, and the default is written only when nothing
                // is cached yet; the server reply may replace it later.
                SpUtils.putString(PrefKeys.NEWS_URL, "https://news.example/album")
            }
            // The request's result goes to AppInfoObserver, which writes NEWS_SHOW and NEWS_URL.
            ApiClient.getInstance().apiService
                .getWeiXinAppInfo(ApiClient.APP_INFO_CONFIG)
                .compose(RxSchedulers.transformer(context))
                .subscribe(AppInfoObserver())
        }
    }
}
