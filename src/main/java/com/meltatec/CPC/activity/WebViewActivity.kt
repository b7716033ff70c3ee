/*
 * Hosts a web page in an X5 WebView and links it to native features: gallery picking and image
 * upload, location fixes, text to speech, share dialogs, a bottom menu and handling of scan
 * results. initWebView reads the launching extras, loads the page, tints the title bar and wires
 * the WebView, chrome and JavaScript clients. Results travel back to the page as
 * evaluateJavascript calls to function names stored earlier through public setters such as
 * setJsCallbackName and setGestureBackCallback, or held on ApiClient. Several flows share static
 * ApiClient state, such as openedByScan, authMode and the image and face callbacks. Each of these
 * flows sets that state before it starts and resets it when its result arrives.
 */
package com.meltatec.CPC.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.Button
import android.widget.GridView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import app.common.core.adapter.RightItemAdapter
import app.common.core.adapter.ShareAdapter
import com.meltatec.CPC.jswebview.NativeApis
import app.location.LocationBridge
import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.AppStarter
import app.bootstrap.StringUtils
import app.bootstrap.PrefKeys
import app.bootstrap.DimenUtils
import app.bootstrap.GsonUtils
import app.bootstrap.LanguageUtil
import app.bootstrap.PermissionUtils
import app.bootstrap.SpUtils
import app.bootstrap.StatusBarUtils
import app.bootstrap.ToastUtils
import app.bootstrap.WxShareUtils
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.meltatec.CPC.MyApplication
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import com.meltatec.CPC.model.BaseModels
import com.meltatec.CPC.model.GlideEngineModel
import com.meltatec.CPC.model.LocationModel
import com.meltatec.CPC.model.PictureModel
import com.meltatec.CPC.model.RightItemModel
import com.meltatec.CPC.model.WebModel
import com.meltatec.CPC.networks.HashMapNull
import com.meltatec.CPC.utlis.NetworkUtils
import com.meltatec.CPC.view.CrowView
import com.meltatec.CPC.view.ProgressView
import com.meltatec.CPC.view.RightCornerView
import com.meltatec.CPC.view.StateButton
import com.meltatec.CPC.view.X5WebView
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.yalantis.ucrop.UCrop
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import top.zibin.luban.Luban
import top.zibin.luban.OnCompressListener
import java.io.File
import java.util.HashMap
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * 网页内容显示
 *
 */
class WebViewActivity : BaseActivity() , X5WebView.CallBack, TextToSpeech.OnInitListener, AMapLocationListener{
    //声明AMapLocationClient类对象
    private var locationClient: AMapLocationClient? = null
    //声明mLocationOption对象
    private var locationOption: AMapLocationClientOption? = null
    /**
     * The page address from the launching extras, passed through StringUtils.formatSQURL. After a
     * scan it is loaded as inline HTML when it is not a web URL.
     */
    private var webUrl = ""
    /**
     * Comma-separated red, green and blue values such as "255, 128, 0". The title bar is tinted
     * only when both this and bgRgb are non-empty.
     */
    private var titleRgb = ""
    private var bgRgb = ""
    /**
     * Parsed with toInt from a String extra and exposed through getNeedExitBtn.
     */
    internal var needExitBtn:Int = 0
    private var title = ""
    /**
     * Argument for the page's homePageNeedRefresh. It is sent once on the next onResume and then
     * reset to empty, so later resumes call the function with no argument.
     */
    private var refreshParam = ""
    /**
     * Rebuilt from menuTitles and menuIcons every time the menu dialog opens.
     */
    private var rightItems : MutableList<RightItemModel>   = mutableListOf()
    /**
     * Read by the same index as menuIcons. menuFunctions is offset by two, because menu positions
     * 0 and 1 are fixed to close and reload.
     */
    internal var menuTitles : MutableList<String> = mutableListOf()
    internal var menuFunctions:MutableList<String> = mutableListOf()
    internal var menuIcons : MutableList<String> = mutableListOf()
    /**
     * Name of the page function that receives each successful location fix as JSON. It stays empty
     * until setJsCallbackName is called.
     */
    private var jsCallbackName = ""
    /**
     * Read by the same index as shareTitles: each icon name is looked up as a drawable and paired
     * with the title at that index.
     */
    private var shareIcons : MutableList<String> = mutableListOf()
    private var shareTitles : MutableList<String> = mutableListOf()
    private var shareItems : MutableList<RightItemModel> = mutableListOf()
    // Whether the back key goes back in the page; a set callback is called on back instead.
    private var gestureBack = true
    /**
     * When non-empty, the back key calls this page function with no arguments and does nothing
     * else.
     */
    private var gestureBackCallback = ""

    private var textToSpeech: TextToSpeech? = null//创建自带语音对象
    private var progressView: ProgressView? = null
    /**
     * Held from onShowFileChooser until onActivityResult answers it under request code 99.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set when the page is loaded as inline HTML. onReceivedTitle uses it once to show the title
     * in a case it would otherwise skip, then clears it.
     */
    private var htmlDataLoaded: Boolean = false
    private var rightItemAdapter:RightItemAdapter? = null
    private var menuGridView: GridView? = null
    private var webviewContainer: ConstraintLayout? = null
    /**
     * Shared by showShareDialog and showWeChatShareDialog. It is created only while null, so its
     * theme is the one picked by whichever call came first.
     */
    private var shareDialog: Dialog? = null
    private var shareGridView: GridView? = null
    private var shareAdapter : ShareAdapter? = null




    override fun getLayoutId(): Int {
        return R.layout.activity_webview
    }

    override fun initTextToSpeech() {
        // The application context is used and this activity is the init listener, so onInit picks
        // the language once the engine is ready.
        textToSpeech = TextToSpeech(MyApplication.getAppContext(), this)//参数Context,TextToSpeech.OnInitListener
        textToSpeech!!.setPitch(1.0f)//方法用来控制音调
        textToSpeech!!.setSpeechRate(0.8f)//用来控制语速
    }

    @SuppressLint("CheckResult")
    override fun initWebView() {

        // The progress bar is added into the WebView first, so that onProgressChanged can reach it
        // through getProgressView.
        initProgressView()
        webviewContainer = findViewById<ConstraintLayout>(R.id.webview_container)
        var b: Bundle? = null
        /**
         * 得到上一个activity传递过来的网址
         */
        if (intent != null) {
            b = intent.extras
        }
        if (b != null) {
            // Only the five known keys are read, and any other key is ignored. Each known key must
            // hold a String, and needExitBtn must hold a decimal integer, or the !! or toInt
            // throws.
            for (key in b.keySet()) {
                    //针对不同的key处理
                    when (key) {
                        "webUrl" -> this.webUrl = StringUtils.formatSQURL(b.getString("webUrl")!!)
                        "titleRGB" -> this.titleRgb = b.getString("titleRGB")!!
                        "bgRGB" -> this.bgRgb = b.getString("bgRGB")!!
                        "needExitBtn" -> this.needExitBtn = b.getString("needExitBtn")!!.toInt()
                        "title" -> this.title = b.getString("title")!!
                        else -> {
                        }
                    }
            }


        }

        val webView: X5WebView = findViewById<X5WebView>(R.id.webView)
        webView.setCallBack(this)
        webView.setTvTitle(findViewById(R.id.tv_title))
        // openedByScan is a one-shot flag, cleared here before loading. Only the first
        // WebViewActivity created after a scan takes this header or inline-HTML path.
        if (ApiClient.openedByScan == 1) {
            ApiClient.openedByScan = 0

            if (StringUtils.isWebUrl(this.webUrl)) {
                val headerMap = HashMap<String, String>()
                // the stored token goes only to the app's own server
                if (Uri.parse(this.webUrl).host.equals(Uri.parse(ApiClient.BASE_URL).host, true)) {
                    headerMap["Authorization"] = "Bearer " + SpUtils.getString(PrefKeys.ACCESS_TOKEN)
                }
                webView.loadUrl(this.webUrl, headerMap)
            } else {
                webView.settings.defaultTextEncodingName = "UTF -8"
                // The flag is set before loadData so that the title callback for the inline
                // content can still show its title.
                htmlDataLoaded = true
                webView.loadData(this.webUrl, "text/html; charset=UTF-8", null)
            }
        } else {
            // Every launch not flagged by a scan loads webUrl with no extra headers.
            webView.loadUrl(this.webUrl)
        }

        /**
         * 修改标题与状态栏的颜色
         */
        setTitleVisibility(View.VISIBLE)
        // Each colour is packed as 0xFFRRGGBB: red is shifted 16 bits, green 8 bits, blue is kept
        // as is, and -0x1000000 (0xFF000000) adds full alpha. For "255, 128, 0" this gives
        // 0xFFFF8000. Whitespace is stripped before toInt, and each string needs at least three
        // comma-separated parts.
        if (this.titleRgb != "" && this.bgRgb != "") {
            var splitColor = this.titleRgb.split(",".toRegex()).toTypedArray()
            var r = Regex("\\s").replace(splitColor[0], "").toInt()
            var g = Regex("\\s").replace(splitColor[1], "").toInt()
            var b = Regex("\\s").replace(splitColor[2], "").toInt()
            findViewById<TextView>(R.id.tv_title).setTextColor(r shl 16 or (g shl 8) or b or -0x1000000)
            // The background colour also tints the status bar, the back button, the right corner
            // view and view3.
            splitColor = this.bgRgb.split(",".toRegex()).toTypedArray()
            r = Regex("\\s").replace(splitColor[0], "").toInt()
            g = Regex("\\s").replace(splitColor[1], "").toInt()
            b = Regex("\\s").replace(splitColor[2], "").toInt()
            this.window.statusBarColor = r shl 16 or (g shl 8) or b or -0x1000000
            findViewById<TextView>(R.id.tv_title).setBackgroundColor(r shl 16 or (g shl 8) or b or -0x1000000)
            findViewById<CrowView>(R.id.iv_back).setBackgroundColor(r shl 16 or (g shl 8) or b or -0x1000000)
            findViewById<RightCornerView>(R.id.aw_tv_right).setBackgroundColor(r shl 16 or (g shl 8) or b or -0x1000000)
            findViewById<View>(R.id.view3).setBackgroundColor(r shl 16 or (g shl 8) or b or -0x1000000)
            StatusBarUtils.setStatusBarDarkMode(this, false,false)


        }



        // Goes back within the page history first, and closes the activity only when there is
        // nothing to go back to.
        findViewById<CrowView>(R.id.iv_back).setOnItemSelectListener {
            if (findViewById<X5WebView>(R.id.webView).canGoBack()) {
                findViewById<X5WebView>(R.id.webView).goBack()
            } else {
                finish()
            }

        }
        findViewById<TextView>(R.id.btn_back).setOnClickListener { finish() }


        findViewById<TextView>(R.id.tv_title_right).setOnClickListener {
            // Runs the script held in ApiClient.rightTextJs inside the current page.
            findViewById<X5WebView>(R.id.webView).loadUrl("javascript:"+ ApiClient.rightTextJs)

        }

        findViewById<StateButton>(R.id.stb_retry).setOnClickListener { findViewById<X5WebView>(R.id.webView).reload() }

        /**
         * 长按图片弹出"保存图片" 弹出框
         */
        findViewById<X5WebView>(R.id.webView).setOnLongClickListener { view ->
            val webView = findViewById<WebView>(R.id.webView)
            // The hit test describes the element under the long press. Only a plain image or an
            // image inside a link opens the save dialog.
            val hitTestResult = webView.hitTestResult
            if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("提示")
                builder.setMessage("保存图片到本地")
                builder.setPositiveButton("确认") { di, i ->

                    val rxPermissions = RxPermissions(this)
                    // Storage permission is asked each time the user confirms. If granted, a
                    // background thread saves the image at the hit test's extra. A denial that can
                    // still be explained shows a toast, and a permanent denial opens the app
                    // settings.
                    rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .subscribe { permissionResult ->
                                if (permissionResult.granted) {
                                    val downloadUrl = hitTestResult.extra
                                    Thread(SaveImageRunnable(Ref.ObjectRef<String>().apply { element = downloadUrl })).start()

                                } else if (permissionResult.shouldShowRequestPermissionRationale) {
                                    ToastUtils.show("拒绝权限申请")
                                } else {

                                    PermissionUtils.goToSettings(this@WebViewActivity)
                                }
                            }
                }
                builder.setNegativeButton("取消", NoOpDialogClickListener)
                builder.create().show()
                // Returning true consumes the long press only for images. Other targets return
                // false and keep their default handling.
                return@setOnLongClickListener true
            }
            false
        }

        /**
         * 申请定位授权
         */
        if (webUrl.startsWith("https://kq")) {


            // Pages whose URL starts with this prefix get location permission asked at load, and
            // requestEach reports each of the two permissions separately. A grant needs no action
            // here, and denials show a toast or open the settings.
            RxPermissions(this).requestEach(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION).subscribe { permissionResults ->
                if (permissionResults.granted) {

                } else {
                    if (permissionResults.shouldShowRequestPermissionRationale) {
                        ToastUtils.show("您拒绝定位权限申请")
                    } else {
                        PermissionUtils.goToSettings(this)
                    }
                }

            }


        }

        // The LocationBridge object is exposed to page scripts under the name app. The
        // WebViewClient is also given this activity.
        findViewById<X5WebView>(R.id.webView).addJavascriptInterface(LocationBridge(this), "app")
        findViewById<X5WebView>(R.id.webView).setWebViewClient(ActivityWebViewClient(this))

        findViewById<X5WebView>(R.id.webView).setWebChromeClient(object : WebChromeClient() {
            private var customView: View? = null
            private var customViewCallback: IX5WebChromeClient.CustomViewCallback? = null

            /**
             *加载进度条
             */
            override fun onProgressChanged(view: WebView?, newProgress: Int) {

                // At 100 the bar is hidden. Any lower value shows it again if needed and sets its
                // progress, so a new navigation brings it back.
                if (newProgress == 100) {

                    getProgressView()!!.visibility = View.GONE

                } else {
                    if (!getProgressView()!!.isShown) {
                        getProgressView()!!.visibility = View.VISIBLE
                    }
                    getProgressView()!!.setProgress(newProgress)

                }
                super.onProgressChanged(view, newProgress)
            }


            /**
             * HTML中的title
             */
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                run {
                    // This return inside the inline run block leaves onReceivedTitle entirely, so
                    // a title that starts with http also skips the 404 check below.
                    if (null != title && title.startsWith("http")) {
                        return

                    }
                    if (null == view) {
                        throw NullPointerException()


                    }
                    // The first check shows a title the URL contains but does not equal. The
                    // second shows any non-empty title missing from the URL, turning the literal
                    // text "null" into an empty title. The last branch, which runs for an empty
                    // title or one the URL contains, acts only once after inline HTML was loaded
                    // and then clears the flag.
                    if (view.url != title) {
                        if (view.url!!.contains(title!!)) {

                            findViewById<TextView>(R.id.tv_title).text = title

                        }
                    }
                    if (!TextUtils.isEmpty(title) && !view.url!!.contains(title!!)) {
                        if (title == "null") {
                            findViewById<TextView>(R.id.tv_title).text = ""

                        } else {
                            findViewById<TextView>(R.id.tv_title).text = title

                        }
                    } else if (this@WebViewActivity.isHtmlDataLoaded()) {
                        this@WebViewActivity.setHtmlDataLoaded(false)

                        findViewById<TextView>(R.id.tv_title).text = title
                    }
                }
                // Below Android M, a title containing "404" puts the image_404 drawable above the
                // tv_state text.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    if (title!!.contains("404")) {
                        findViewById<TextView>(R.id.tv_state).setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_404, 0, 0)
                    }

                }
            }


            /**
             * 设置全屏
             */
            @SuppressLint("SourceLockedOrientationActivity")
            override fun onShowCustomView(view: View?, callback: IX5WebChromeClient.CustomViewCallback?) {

                super.onShowCustomView(view, callback)

                            // Only one fullscreen view is kept: while one is shown, a new one is
                            // refused at once through its callback. Otherwise the view is added to
                            // the container, the WebView is hidden, the status bar is made
                            // transparent and the screen is locked to landscape. onHideCustomView
                            // undoes each of these steps.
                            if (customView != null) {
                    callback!!.onCustomViewHidden()

                } else {

                    customView = view
                    getWebviewContainer()?.addView(customView)
                    customViewCallback = callback                        //获取callback
                    findViewById<X5WebView>(R.id.webView).visibility = View.GONE
                    StatusBarUtils.setTransparentStatusBar(this@WebViewActivity)
                    this@WebViewActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

                }

            }

            @SuppressLint("SourceLockedOrientationActivity")
            override fun onHideCustomView() {

                // The WebView is made visible before the null check, so it reappears even when no
                // custom view was recorded.
                findViewById<X5WebView>(R.id.webView).visibility = View.VISIBLE
                if (customView == null) {
                    return

                }

                customView!!.visibility = View.GONE
                getWebviewContainer()?.removeView(customView)           //remove全屏View

                // The saved callback is told the fullscreen view is gone before the field is
                // cleared and the screen is locked back to portrait.
                if (customViewCallback != null) {
                    customViewCallback?.onCustomViewHidden()
                }
                customView = null
                this@WebViewActivity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT     //退出全屏后设置屏幕为竖屏
                StatusBarUtils.setStatusBarDarkMode(this@WebViewActivity, true,false)
                super.onHideCustomView()

            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>?, acceptType: String?, capture: String?) {
                super.openFileChooser(uploadMsg, acceptType, capture)
            }

            override fun onShowFileChooser(webView: WebView?, valueCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                // Only gallery images are offered, whatever the page's accept types. The pick
                // returns through onActivityResult with request code 99, and returning true tells
                // the WebView the callback will be answered.
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                startActivityForResult(intent, 99)
                filePathCallback = valueCallback

                return true
            }
        })

        findViewById<RightCornerView>(R.id.aw_tv_right).setOnItemSelectListener { buildMenuDialog() }

    }

    /**
     *
     * Refresh callback.
     */
    private val RefreshCallback = ValueCallback<String> {
    }

    /**
     *
     * Ticket value callback.
     */
    private val TicketValueCallback = ValueCallback<String> {
    }

    /**
     *
     * Log value callback.
     */
    private val LogValueCallback = ValueCallback<String> {
        // Writes the result of the QRJoinOrg call to the debug log.
        Log.d("TAG", it)
    }

    /**
     *
     * Ignore value callback.
     */
    private val IgnoreValueCallback = ValueCallback<String> {

    }

    /**
     *
     * Clear value callback.
     */
    private val ClearValueCallback = ValueCallback<String> {
        // Runs after the face result script has been evaluated, so the same result is not
        // delivered again on a later return with request code 777.
        ApiClient.faceUploadResult = ""
        ApiClient.faceCallback = ""

    }

    /**
     *
     * Upload value callback.
     */
    private val UploadValueCallback = ValueCallback<String> {
    }

    /**
     *
     * Refresh with param callback.
     */
    private val RefreshWithParamCallback = ValueCallback<String> {

    }

    /**
     *
     * Refresh no param callback.
     */
    private val RefreshNoParamCallback = ValueCallback<String> {

    }

    /**
     * 设置是否以HTML数据加载
     *
     * @param loaded the loaded
     */
    fun setHtmlDataLoaded(loaded: Boolean) {
        this.htmlDataLoaded = loaded

    }

    /**
     * 是否以HTML数据加载
     *
     * @return the boolean
     */
    fun isHtmlDataLoaded(): Boolean {
        return this.htmlDataLoaded

    }

    /**
     * Set Title Text
     * @param text
     */
    fun setTitleText(text: String?) {
        val tvTitle = findViewById<TextView>(R.id.tv_title)
        tvTitle.text = text
    }

    /**
     * 设置首页刷新参数
     * @param param
     */
    fun setRefreshParam(param: String) {
        this.refreshParam = param
    }


    /**
     * Set Title Visibility
     * @param visibility
     */
    fun setTitleVisibility(visibility: Int) {
        // view3, the title and the back button are shown or hidden together, and the other
        // title-bar views keep their visibility.
        findViewById<View>(R.id.view3).visibility = visibility
        findViewById<TextView>(R.id.tv_title).visibility = visibility
        findViewById<CrowView>(R.id.iv_back).visibility = visibility
    }


    override
    fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // setLanguage returns a status, and the two values checked here mean the Chinese voice
            // cannot be used.
            val result = textToSpeech!!.setLanguage(Locale.CHINESE)
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.i("文本转语音", "没成功")
                // without Chinese the engine falls back to US English
                textToSpeech!!.setLanguage(Locale.US)
            }
        }
    }

    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (amapLocation != null) {
            // Error code 0 means success. The fix's address and coordinates are serialised with
            // GsonUtils and passed as the only argument to the page function named by
            // jsCallbackName. For example, with the name onLoc the script is onLoc({...}).
            if (amapLocation.errorCode == 0) {
                //定位成功回调信息，设置相关消息
                val locationModel = LocationModel()
                locationModel.locationName = amapLocation.address
                locationModel.latitude = amapLocation.latitude
                locationModel.longitude = amapLocation.longitude
                val loc = GsonUtils.toJson(locationModel)
                val evaluateCallback = "${this.jsCallbackName}($loc)"
                findViewById<X5WebView>(R.id.webView).evaluateJavascript(evaluateCallback, IgnoreValueCallback)
            } else {
                //定位失败
                ToastUtils.show("定位失败！")
                 Log.e("高德定位", amapLocation.errorInfo)
            }
        }
    }

    fun initLocation() {
        // The map SDK is set up before the client is built, and this activity receives every fix
        // through onLocationChanged.
        AppStarter().initAMap(this)

        try{
            locationClient = AMapLocationClient(applicationContext)
        }catch (e:Exception){
            e.printStackTrace()
        }
        locationClient!!.setLocationListener(this)
        locationOption = AMapLocationClientOption()

        // The options set the sign-in purpose, high-accuracy mode, the once-latest mode, a 1000 ms
        // interval, address lookup and allowed mock locations.
        locationOption!!.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn

        locationOption!!.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy

        locationOption!!.isOnceLocationLatest = true
        locationOption!!.interval = 1000
        locationOption!!.isNeedAddress = true //需要地址
        locationOption!!.isMockEnable = true
        if (locationClient != null) {
            locationClient!!.setLocationOption(locationOption)
            // Calling stopLocation before startLocation makes each call begin a fresh request even
            // when one is already running.
            locationClient!!.stopLocation()
            locationClient!!.startLocation()

        }
    }

    fun restartLocation() {
        // The client is built lazily on first use, and later calls restart it with the options
        // already set.
        if (locationClient == null) {
            this.initLocation()
        } else {
            locationClient!!.stopLocation()
            locationClient!!.startLocation()
        }
    }

    private fun initProgressView() {
        progressView = ProgressView(this)
        // The bar is full width and 2 dp high, painted in colorPrimary and starting at 0.
        progressView!!.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DimenUtils.dpToPx(2f).toInt())
        progressView!!.setColor(ContextCompat.getColor(this, R.color.colorPrimary))
        progressView!!.setProgress(0)
        findViewById<X5WebView>(R.id.webView).addView(progressView)
    }



    fun getLanguage() : String {

        // Maps the stored morelang preference to the language code sent with uploads. chinese
        // gives zh_CN and english gives en. system or an empty value follows the device: zh_CN
        // when its language string contains zh, otherwise en. Any other value falls back to zh_CN.
        val language = SpUtils.getString("morelang")
        var lang = "zh_CN"
        when (language) {
            "chinese" -> lang = "zh_CN"
            "english" -> lang = "en"
            "system" -> {

                val systemLanguage = LanguageUtil.getLanguage(this)
                if (systemLanguage.contains("zh")) {
                    lang = "zh_CN"
                } else {
                    lang = "en"
                }
            }
            "" -> {

                val systemLanguage = LanguageUtil.getLanguage(this)
                if (systemLanguage.contains("zh")) {
                    lang = "zh_CN"
                } else {
                    lang = "en"
                }
            }
            else -> lang = "zh_CN"
        }
        return lang
    }

    @SuppressLint("Recycle", "CheckResult")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A successful crop is compressed and uploaded from its real file path. These crop
        // branches are separate from the request-code switch below, which still runs afterwards
        // for every result.
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val resultUri = if (data != null) UCrop.getOutput(data) else null

            val newPath = GlideEngineModel.getRealFilePath(this, resultUri)

            compressAndUpload(this.getLanguage(), newPath)

        } else if (resultCode == UCrop.RESULT_ERROR) {
            // A crop error shows the error's text in a toast, or null when no data came back.
            val cropError = if (data != null) UCrop.getError(data) else null
            ToastUtils.show("剪切错误码：${cropError.toString()}")
        }

        when (requestCode) {
            666 -> {
                val currentSerialNumber = data?.getStringExtra("callback")
                // Request code 666 runs the script text from the callback extra, unchanged, in the
                // page.
                findViewById<X5WebView>(R.id.webView).evaluateJavascript(currentSerialNumber, NoOpValueCallback)


            }
            1 -> if (data != null) {
                // Request code 1 handles scanned text, tried in this order: a login code, an
                // organisation join link, a web URL, an organisation code, and finally any other
                // text, which is opened as a page after formatSQURL.
                val qrWebUrl = data.getStringExtra("result")!!

                val bundle = Bundle()
                if (qrWebUrl.contains("loginType=")) {

                    val intent = Intent(this,QRLoginActivity::class.java)
                    intent.putExtra(PrefKeys.QR_LOGIN_CODE, qrWebUrl)
                    startActivity(intent)

                } else if (qrWebUrl.contains("joinOrgInfo") || qrWebUrl.contains("joinOrg")) {

                    // the scanned text is passed to JavaScript as a quoted string literal
                    val evaluateCallback = "QRJoinOrg(${JSONObject.quote(qrWebUrl)})"
                    findViewById<X5WebView>(R.id.webView).evaluateJavascript(evaluateCallback, LogValueCallback)

                } else {

                    if (StringUtils.isWebUrl(qrWebUrl)) {
                        // URL_PARAMS is appended after ? or &, depending on whether the URL
                        // already has a query, so page?id=1 becomes page?id=1& followed by the
                        // params. openedByScan makes the new activity send the token header when
                        // the host matches.
                        bundle.putString("webUrl", "$qrWebUrl${if (qrWebUrl.contains("?")) "&" else "?"}${SpUtils.getString(PrefKeys.URL_PARAMS)}")
                        ApiClient.openedByScan = 1
                        ActivityJumpUtils.startActivity(this, WebViewActivity::class.java, bundle)
                    } else if (StringUtils.isOrgCode(qrWebUrl))
                    {
                        // authMode is 1 only while this lookup runs, and handleResult and every
                        // error path set it back to 0.
                        ApiClient.authMode = 1
                        ApiClient.getInstance()
                                .apiService
                                .getOrgId(SpUtils.getString(PrefKeys.ORG_ID),qrWebUrl)
                                .compose(RxSchedulers.transformer(this))
                                .subscribe(object : BaseObserver<String>(compositeDisposable) {

                                    override fun handleResult(data: String){
                                        ApiClient.authMode = 0
                                        // A blank answer, or one without the expected prefix, is
                                        // opened as a page URL. Otherwise the answer is split on
                                        // #: with "prefix#200#msg", element 1 is 200 and the whole
                                        // answer goes to ticketMachineFun. Any other status shows
                                        // element 2 in a dialog.
                                        if (StringUtils.isBlank(data) || !data.startsWith("mpmsell")){
                                            bundle.putString("webUrl", "$data${if (data.contains("?")) "&" else "?"}${SpUtils.getString(PrefKeys.URL_PARAMS)}")
                                            ApiClient.openedByScan = 1
                                            ActivityJumpUtils.startActivity(this@WebViewActivity, WebViewActivity::class.java, bundle)
                                        } else{
                                            val array = data.split("#")

                                            if (array[1] == "200"){
                                                // the server text is passed to JavaScript as a quoted string literal
                                                val evaluateCallback = "ticketMachineFun(${JSONObject.quote(data)})"
                                                findViewById<X5WebView>(R.id.webView).evaluateJavascript(evaluateCallback, TicketValueCallback)
                                            } else{
                                                AlertDialog.Builder(this@WebViewActivity)
                                                    .setTitle(R.string.warm_prompt)
                                                    .setMessage(array[2])
                                                    .setPositiveButton(R.string.iknow,null)
                                                    .setCancelable(false)
                                                    .create()
                                                    .show()
                                            }
                                        }


                                    }


                                    override fun handleErrorMessage(errorMsg: String?) {
                                        ApiClient.authMode = 0
                                        if (errorMsg != null){
                                            ToastUtils.show(PrefKeys.REQUEST_FAILED)
                                        }

                                    }
                                    override fun onError(e: Throwable) {
                                        ApiClient.authMode = 0
                                        ToastUtils.show(PrefKeys.REQUEST_FAILED)


                                    }

                                    override fun showError(reason: BaseObserver.ExceptionReason) {
                                        ApiClient.authMode = 0
                                        ToastUtils.show(PrefKeys.REQUEST_FAILED)

                                    }

                                })


                    } else {

                        bundle.putString("webUrl", StringUtils.formatSQURL(qrWebUrl))
                        ApiClient.openedByScan = 1
                        ActivityJumpUtils.startActivity(this, WebViewActivity::class.java, bundle)

                    }
                }
            }

            // Request code 99 answers the stored file chooser callback in every case, with an
            // empty array when nothing was picked or the pick was cancelled.
            99 -> if (resultCode == Activity.RESULT_OK && data != null) {

                val selectedImage: Uri = data.data!!
                filePathCallback!!.onReceiveValue(arrayOf(selectedImage))
            } else {
                filePathCallback!!.onReceiveValue(arrayOf())
            }
        }
        if (777 == requestCode) {
            // Request code 777 passes the stored face result, wrapped in an array, to the stored
            // face callback. ClearValueCallback then empties both values, so each result is
            // delivered once.
            if (ApiClient.faceUploadResult != "") {
                val script = "${ApiClient.faceCallback}([${ApiClient.faceUploadResult}])".trimIndent()
                findViewById<X5WebView>(R.id.webView).evaluateJavascript(script, ClearValueCallback)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume first tells the page to refresh its home view. It then runs
        // ApiClient.lastViewJs once if it was flagged as pending, and clears the flag.
        refreshHomePage()

        if (ApiClient.lastViewJsPending == 1) {
            findViewById<X5WebView>(R.id.webView).evaluateJavascript(ApiClient.lastViewJs, RefreshCallback)
            ApiClient.lastViewJsPending = 0
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back-key order: a page callback takes the key first. Otherwise a disabled gestureBack
        // swallows it, and after that the WebView goes back in its history. Only then does the
        // activity handle the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && gestureBackCallback != "") {
            findViewById<X5WebView>(R.id.webView).evaluateJavascript("$gestureBackCallback()", NoOpValueCallback)
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && !gestureBack) {
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById<X5WebView>(R.id.webView).canGoBack()) {
            findViewById<X5WebView>(R.id.webView).goBack() //goBack()表示返回WebView的上一页面
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // the view is held here: once removed from its parent, findViewById no longer finds it
        val webView = findViewById<X5WebView>(R.id.webView)
        // The view is detached from its parent and its child views, including the progress bar,
        // are removed before destroy. The location client is released afterwards.
        if (webView != null) {
            val parent = webView.parent
            (parent as ViewGroup).removeView(webView)
            webView.removeAllViews()
            webView.destroy()

        }
        locationClient?.onDestroy()
        super.onDestroy()

    }





    private fun buildMenuDialog(){

        val view = LayoutInflater.from(this).inflate(R.layout.dialog, null)
        val dialog = Dialog(this,R.style.DialogTheme)
        dialog.setContentView(view)
        menuGridView = view.findViewById(R.id.gridview) as GridView
        val cancel = view.findViewById(R.id.cancel) as TextView

        // The menu is rebuilt from scratch on each open. An empty icon name falls back to the
        // nav_rule drawable, and menuIcons needs an entry for every title.
        rightItems.clear()
        for (i in menuTitles.indices){

            val id = if (menuIcons[i] == "")
                resources.getIdentifier("nav_rule", "drawable", packageName)
            else
                resources.getIdentifier(menuIcons[i], "drawable", packageName)

            val drawable = resources.getDrawable(id)
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            val item = RightItemModel(menuTitles[i], drawable)
            rightItems.add(item)
        }
        rightItemAdapter = RightItemAdapter(this, rightItems)
        menuGridView!!.adapter = rightItemAdapter
        cancel.setOnClickListener(DismissDialogClickListener(dialog))
        menuGridView!!.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions 0 and 1 always close and reload. Position n from 2 on uses
                // menuFunctions[n - 2], so position 3 uses entry 1, and the entry is posted to
                // NativeApis only when it contains func. Any tap dismisses the dialog.
                when (position){
                    0-> finish()
                    1-> findViewById<X5WebView>(R.id.webView).reload()
                    else-> if (getMenuFunctions()[position - 2].contains("func")) NativeApis(findViewById<X5WebView>(R.id.webView)).postMessage(getMenuFunctions()[position - 2])
                }

                dialog.dismiss()

            }

        }

        val window = dialog.window!!
        // The dialog has no padding, fills the width at the bottom of the screen and uses the
        // main_menu_animStyle animations.
        window.decorView.setPadding(0, 0, 0, 0)
        val lp = window.attributes
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        lp.gravity = Gravity.BOTTOM
        window.setWindowAnimations(R.style.main_menu_animStyle)
        window.attributes = lp
        dialog.show()



    }

    private fun refreshHomePage(){

        // Nothing is sent when the WebView cannot be found.
        if (findViewById<X5WebView>(R.id.webView) != null){
            if (this.refreshParam != ""){
                // The parameter is quoted as a JavaScript string literal and cleared after one
                // use.
                findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:homePageNeedRefresh(${JSONObject.quote(this.refreshParam)})", RefreshWithParamCallback)

                this.refreshParam = ""
            } else {
                findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:homePageNeedRefresh()", RefreshNoParamCallback)

            }
        }
    }

    fun getWebviewContainer(): ConstraintLayout?{

        return this.webviewContainer

    }

    fun getPageTitle(): String {
        return this.title
    }

    fun getProgressView(): ProgressView? {
        return this.progressView
    }

    fun getNeedExitBtn(): Int {
        return this.needExitBtn
    }

    fun getMenuIcons(): List<String> {
        return this.menuIcons
    }

    fun applyWebModel(model : WebModel?){
    }


    fun applyWebParams(param : WebModel.ParamsBean){

        // The text is cleared first so an image button shows no leftover label. The image name is
        // lowercased and looked up as a drawable, and an id of 0 means not found and leaves the
        // background as it was. Without an image name, the text is shown, or nothing.
        findViewById<Button>(R.id.btn_image_right).setText("")
        if (!StringUtils.isBlank(param.imageBtn)){
            val rid = resources.getIdentifier(param.imageBtn!!.toLowerCase(), "drawable", packageName)
            if (rid != 0){
                val drawable = resources.getDrawable(rid, theme)
                findViewById<Button>(R.id.btn_image_right).background = drawable
            }
        } else if (!StringUtils.isBlank(param.text)){
            findViewById<Button>(R.id.btn_image_right).setText(param.text)
        } else{
            findViewById<Button>(R.id.btn_image_right).setText("")
        }

    }

    fun getMenuFunctions(): List<String> {
        return this.menuFunctions
    }

    fun setJsCallbackName(name: String) {

        this.jsCallbackName = name

    }

    fun getShareDialog(): Dialog? {
        return this.shareDialog
    }

    fun setGestureBack(enabled: Boolean) {
        this.gestureBack = enabled
    }

    fun setGestureBackCallback(callback: String) {
        this.gestureBackCallback = callback
    }

    /** The page's systemShare: the system chooser with the title, text and link. */
    fun systemShare(title: String?, desc: String?, url: String?, icon: String?, callback: String?, webView: X5WebView) {
        WebShare.systemShare(this, title, desc, url, callback, webView)
    }

    /** The page's shareMiniProgram: a WeChat mini program card. */
    fun shareMiniProgram(title: String?, desc: String?, url: String?, icon: String?, userName: String?, path: String?, callback: String?, webView: X5WebView) {
        WebShare.shareMiniProgram(this, title, desc, url, icon, userName, path, callback, webView)
    }

    /** The page's shareMiniProgramLinks: a WeChat link card. */
    fun shareMiniProgramLinks(title: String?, desc: String?, url: String?, icon: String?, userName: String?, path: String?, callback: String?, webView: X5WebView) {
        WebShare.shareMiniProgramLinks(this, title, desc, url, icon, userName, path, callback, webView)
    }

    fun showShareDialog(title: String?, url: String?, image: String?, link: String?, jsCallback: String?){

        val view = LayoutInflater.from(this).inflate(R.layout.gl_share, null)
        // The dialog is created only once; later calls reuse it and return at once while it is
        // showing. A null image selects DialogTheme0, makes the dialog non-cancelable and lists
        // only the share items at indices 0 and 2. Otherwise every icon is offered.
        if (this.shareDialog == null){
            if (image == null){
                this.shareDialog = Dialog(this, R.style.DialogTheme0)
            }else {
                this.shareDialog = Dialog(this, R.style.DialogTheme)
            }

        }
        if (this.shareDialog!!.isShowing){
            return
        }
        this.shareDialog!!.setContentView(view)
        if (image == null) {
            this.shareDialog!!.setCancelable(false)
        }
        this.shareGridView = view.findViewById(R.id.share_gride) as GridView
        val cancel = view.findViewById(R.id.share_cancel) as TextView
        shareItems.clear()

        // shareIcons and shareTitles are read by the same index, so shareTitles must be at least
        // as long as shareIcons.
        for (i in shareIcons.indices){


            val id = resources.getIdentifier(shareIcons[i], "drawable", packageName)

            val drawable = resources.getDrawable(id)
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            val item = RightItemModel(shareTitles[i], drawable)
            if (image == null){
                if (i == 0 || i == 2)
                    shareItems.add(item)
            } else {
                shareItems.add(item)
            }

        }
        this.shareAdapter = ShareAdapter(this, this.shareItems)
        this.shareGridView!!.adapter = this.shareAdapter
        cancel.setOnClickListener(
                object: View.OnClickListener{
                    override fun onClick(p0: View?) {
                        // Cancel reports "true" to the page callback before dismissing the dialog.
                        findViewById<X5WebView>(R.id.webView).evaluateJavascript("$jsCallback(\"true\")", NoOpValueCallback)

                        this@WebViewActivity.getShareDialog()!!.dismiss()
                    }

                }

        )
        // Item taps go to ShareItemClickListener with the same image, title, URL, link and
        // callback.
        this.shareGridView!!.onItemClickListener = ShareItemClickListener(this, image, title, url, link, jsCallback)
        val dlgWindow = this.shareDialog!!.getWindow()
        if (dlgWindow != null) {
            dlgWindow.decorView.setPadding(0, 0, 0, 0)
            val lp = dlgWindow.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.BOTTOM
            dlgWindow.setWindowAnimations(R.style.main_menu_animStyle)
            dlgWindow.attributes = lp
            this.shareDialog!!.show()
        }



    }

    fun speakText(gender : String?, text: String?){

        // Pitch is 0.01 for male and 0.1 otherwise. Both are far below the 1.0 set at start-up,
        // and the value stays for later speech.
        if (gender == "male")
            textToSpeech!!.setPitch(0.01f)
        else
            textToSpeech!!.setPitch(0.1f)
        textToSpeech!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utterance")

        // The listener is attached after the first speak call and repeats the same text from
        // onDone while repeatCount is under 2. The text therefore plays three times in all when
        // each utterance completes. Each call replaces the listener with a new one that has its
        // own count.
        textToSpeech!!.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            private var repeatCount = 0
            override fun onStart(s: String) {
                Log.i("", s)
            }

            override fun onDone(s: String) {
                Log.i("", s)
                if (repeatCount < 2) {
                    getTextToSpeech()!!.speak(text, TextToSpeech.QUEUE_FLUSH, null, "utterance")
                    repeatCount++
                }
            }

            override fun onError(s: String) {
                Log.i("", s)
            }
        })

    }

    fun getMenuTitles(): List<String>{

        return this.menuTitles

    }

    fun getTextToSpeech(): TextToSpeech?{
        return this.textToSpeech
    }

    fun showWeChatShareDialog(title: String?, content: String?, image: String?, url: String?, token: String?, pictureStr: String?, jsCallback: String?){
        val view = LayoutInflater.from(this).inflate(R.layout.gl_share, null)
        if (this.shareDialog == null){
                // DialogTheme1 is used only when this call creates the shared dialog. A dialog
                // made earlier by showShareDialog keeps its own theme.
                this.shareDialog = Dialog(this, R.style.DialogTheme1)

        }
        if (this.shareDialog!!.isShowing){
            return
        }
        this.shareDialog!!.setContentView(view)
        if (image == null) {
            this.shareDialog!!.setCancelable(false)
        }
        this.shareGridView = view.findViewById(R.id.share_gride) as GridView
        val cancel = view.findViewById(R.id.share_cancel) as TextView
        shareItems.clear()

        for (i in shareIcons.indices){


            val id = resources.getIdentifier(shareIcons[i], "drawable", packageName)

            val drawable = resources.getDrawable(id)
            drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            val item = RightItemModel(shareTitles[i], drawable)
            // Only the share item at index 2 is listed, so it appears at position 0, the one
            // position that starts a WeChat share.
            if (i == 2) {
                shareItems.add(item)
            }

        }
        this.shareAdapter = ShareAdapter(this, this.shareItems)
        this.shareGridView!!.adapter = this.shareAdapter
        cancel.setOnClickListener(
                object: View.OnClickListener{
                    override fun onClick(p0: View?) {
                        findViewById<X5WebView>(R.id.webView).evaluateJavascript("$jsCallback(\"true\")", NoOpValueCallback)

                        this@WebViewActivity.getShareDialog()!!.dismiss()
                    }

                }

        )
        this.shareGridView!!.onItemClickListener = object : AdapterView.OnItemClickListener{
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                when(position){
                    0-> WxShareUtils.share(this@WebViewActivity, "YOUR_WECHAT_APP_ID", image, title, content, url, token, pictureStr)
                }
                // Every tap, whether it shares or not, reports "true" to the page and dismisses
                // the dialog.
                findViewById<X5WebView>(R.id.webView).evaluateJavascript("$jsCallback(\"true\")", NoOpValueCallback)

                this@WebViewActivity.getShareDialog()!!.dismiss()
            }

        }
        val dlgWindow = this.shareDialog!!.getWindow()
        if (dlgWindow != null) {
            dlgWindow.decorView.setPadding(0, 0, 0, 0)
            val lp = dlgWindow.attributes
            lp.width = WindowManager.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.BOTTOM
            dlgWindow.setWindowAnimations(R.style.main_menu_animStyle)
            dlgWindow.attributes = lp
            this.shareDialog!!.show()
        }
    }

    fun compressAndUpload(lang:String,path:String?){
        // Luban compresses the image before onSuccess and leaves files of 100 KB or less as they
        // are. launch starts the work, after the listener has been attached.
        val builder = Luban.with(this)
        builder.load(path)
        builder.ignoreBy(100)

        builder.setCompressListener(object : OnCompressListener {
            override fun onStart() {
                findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.VISIBLE
            }

            override fun onError(e: Throwable) {

            }

            override fun onSuccess(file: File) {

                if (NetworkUtils.isConnected()){
                    // The upload goes only when the network is connected; otherwise the bar is
                    // hidden and a toast is shown. The file is sent as the multipart field
                    // multipartFile with an image/png body.
                    val imageRequestBody = RequestBody.create(MediaType.parse("image/png"),file)

                    val part = MultipartBody.Part.createFormData("multipartFile",file.name,imageRequestBody)
                    val compositeDisposable = CompositeDisposable()

                    ApiClient.authMode = 1

                    // The params map is filled inside concatMap, so orgId, appCode and memberId
                    // are read from preferences when the stream runs. They are sent with the
                    // language and ApiClient.uploadImgUrl.
                    Observable.just(object : HashMapNull() {})
                            .concatMap {
                                it.put("orgId",SpUtils.getString("orgId"))
                                it.put("appCode",SpUtils.getString("appCode"))
                                it.put("memberId",SpUtils.getString("memberId"))
                                ApiClient.getInstance().apiService.postUploadImg(lang,ApiClient.uploadImgUrl, part,it)
                            }
                            .compose(RxSchedulers.transformer<BaseModels<PictureModel>>(this@WebViewActivity))
                            .subscribe(object : BaseObserver<BaseModels<PictureModel>>(compositeDisposable){
                                override fun handleResult(data: BaseModels<PictureModel>) {

                                    if (data.code == 200){

                                        // Code 200 builds one JSON object with ossKey, ossUrl and
                                        // id as strings, and calls ApiClient.imgCallback with it
                                        // in an array, as in cb([{...}]). accessToken and
                                        // imgCallback are then cleared, so the callback fires for
                                        // this upload only.
                                        val item = "{\"ossKey\":\"${data.datas?.ossKey}\",\"ossUrl\":\"${data.datas?.ossUrl}\",\"id\":\"${data.datas?.id}\"}"

                                        val script =  "${ApiClient.imgCallback}([${item}])".trimIndent()
                                        findViewById<X5WebView>(R.id.webView).evaluateJavascript(script, UploadValueCallback)

                                        ApiClient.accessToken = ""
                                        ApiClient.imgCallback = ""

                                    }else{
                                        ToastUtils.show("错误码："+data.code+data.message, Toast.LENGTH_LONG)
                                    }
                                    findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE

                                }

                                override fun onComplete() {
                                    // The stored orgId, appCode and memberId are cleared, and the
                                    // disposable disposed, only when PhotoSelectActivity reports
                                    // success. authMode goes back to 0 in every case.
                                    if (PhotoSelectActivity.photoselect.getStatus() == "成功"){

                                        findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
                                        ToastUtils.show("上传成功", Toast.LENGTH_LONG)
                                        SpUtils.putString("orgId","")
                                        SpUtils.putString("appCode","")
                                        SpUtils.putString("memberId","")
                                        compositeDisposable.dispose()
                                    }

                                    ApiClient.authMode = 0

                                }


                                override fun handleErrorMessage(message: String) {
                                    // The toast depends on whether an error message came back and
                                    // on whether the network is still connected.
                                    if (message != ""){
                                        if (NetworkUtils.isConnected()){
                                            ToastUtils.show("请求失败，服务器响应异常", Toast.LENGTH_LONG)

                                        }else{
                                            ToastUtils.show("网路状况太差，请检查网络后重试\n上传失败", Toast.LENGTH_LONG)
                                        }
                                    }else{
                                        if (NetworkUtils.isConnected()){
                                            ToastUtils.show("图片上传失败", Toast.LENGTH_LONG)

                                        }else{
                                            ToastUtils.show("网路状况太差，请检查网络后重试\n上传失败", Toast.LENGTH_LONG)
                                        }
                                    }

                                    findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
                                    ApiClient.authMode = 0

                                }

                            })
                }else{
                    findViewById<ProgressBar>(R.id.uploadProgressBar).visibility = View.GONE
                    ToastUtils.show("网路状况太差，请检查网络后重试\n上传失败", Toast.LENGTH_LONG)
                }



            }
        })
        builder.launch()
    }

    /**
     * A static helper for callers outside this activity: the same upload, with the progress bar
     * passed in and no page callback.
     */
    class Static {
        companion object {

            fun faceupload(lang: String, file: File, context: Activity, uploadProgressBar: ProgressBar) {
                // Unlike compressAndUpload, a success here only hides the bar. onComplete always
                // disposes and resets authMode, and it leaves the stored ids untouched.
                if (NetworkUtils.isConnected()) {
                    val imageRequestBody = RequestBody.create(MediaType.parse("image/png"), file)

                    val part = MultipartBody.Part.createFormData("multipartFile", file.name, imageRequestBody)
                    val compositeDisposable = CompositeDisposable()

                    ApiClient.authMode = 1

                    Observable.just(object : HashMapNull() {})
                            .concatMap {
                                it.put("orgId", SpUtils.getString("orgId"))
                                it.put("appCode", SpUtils.getString("appCode"))
                                it.put("memberId", SpUtils.getString("memberId"))
                                ApiClient.getInstance().apiService.postUploadImg(lang, ApiClient.uploadImgUrl, part, it)
                            }
                            .compose(RxSchedulers.transformer<BaseModels<PictureModel>>(context))
                            .subscribe(object : BaseObserver<BaseModels<PictureModel>>(compositeDisposable) {
                                override fun handleResult(data: BaseModels<PictureModel>) {
                                    if (data.code != 200) {
                                        ToastUtils.show("错误码：" + data.code + data.message, Toast.LENGTH_LONG)
                                    }
                                    uploadProgressBar.visibility = View.GONE
                                }

                                override fun onComplete() {
                                    compositeDisposable.dispose()
                                    ApiClient.authMode = 0
                                }

                                override fun handleErrorMessage(message: String) {
                                    uploadProgressBar.visibility = View.GONE
                                    ApiClient.authMode = 0
                                }
                            })
                } else {
                    uploadProgressBar.visibility = View.GONE
                    ToastUtils.show("网路状况太差，请检查网络后重试\n上传失败", Toast.LENGTH_LONG)
                }
            }
        }
    }



}
