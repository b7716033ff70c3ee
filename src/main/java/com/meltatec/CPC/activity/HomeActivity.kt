/*
 * HomeActivity is the main tabbed screen. A bottom navigation bar and a pager stay in step over
 * three or four web-backed pages: Message, then News only when the stored news switch is 1, then
 * Home and Mine. initViews builds the menu, badge, adapter and network receiver. onResume checks
 * for maintenance, refreshes titles and the checked page, applies pending settings and opens any
 * pending URL. Shared state moves through static ApiClient flags, sticky EventBus events, the QR
 * scan result in onActivityResult, and location fixes that are returned to a JavaScript callback.
 */
package com.meltatec.CPC.activity

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.meltatec.CPC.R
import app.api.ApiClient
import app.api.RxSchedulers
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.ActivityStack
import app.bootstrap.AppStarter
import app.bootstrap.PrefKeys
import app.bootstrap.GsonUtils
import app.bootstrap.I18nUtils
import app.bootstrap.LogUtils
import com.meltatec.CPC.bootstrap.MainPagerAdapter
import app.bootstrap.SpUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils
import com.meltatec.CPC.broadcast.NetBroadcastReceiver
import app.home.HomeFragment
import app.home.MessageFragment
import app.home.MineFragment
import app.home.NewsFragment
import app.holder.JsHolder
import app.holder.StringHolder
import com.meltatec.CPC.model.LocationModel
import com.meltatec.CPC.view.CustomScrollViewPager
import com.meltatec.CPC.view.X5WebView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject
import kotlin.text.Regex

/**
 * Implements AMapLocationListener so that initLocation can register this activity as the receiver
 * of location fixes.
 */
class HomeActivity : BaseActivity(), AMapLocationListener {

    //上一次点击时间
    private var messageClickTime: Long = 0
    /**
     * Also used as the throttle timestamp of the Home tab (see item_home). A Home tap within 3000
     * ms of a refreshing News tap, or the reverse, skips the refresh.
     */
    private var newsClickTime: Long = 0
    private var mineClickTime: Long = 0
    /**
     * Stays 0 until the Message tab is first selected. That first selection only sets it to 1, and
     * only later selections may refresh the page.
     */
    private var messageTabState = 0 //标记会话页底部选择状态
    private var mineTabState = 0 //标记我的页底部选择状态

    /**
     * Written by the pager's onPageSelected listener, so it follows swipes as well as tab taps.
     */
    private var pageIndex = 0 //当前页面的index
    /**
     * onLocationChanged builds the script "name(json)" from this value, so it must hold a
     * JavaScript function name before location is started.
     */
    var jsCallbackName = ""
    /**
     * Null until addBadgeView runs in initViews. updateBadge dereferences it with !!, so badge
     * updates must come after initViews.
     */
    private var badgeView: TextView? = null
    /**
     * Assigned only in initPagerAdapter. Its fragment order (Message, optional News, Home, Mine)
     * is what every index of the form newsEnabled + n below relies on.
     */
    private lateinit var bottomAdapter: MainPagerAdapter
    // 定位需要的声明
    private var locationClient: AMapLocationClient? = null

    /*内容开关*/
    /**
     * 是否开启要闻功能
     * 0：关闭要闻
     * 1：开启要闻
     */
    private var newsEnabled = SpUtils.getInt(PrefKeys.NEWS_SHOW, 0)//0不开启1开启

    //声明mLocationOption对象
    var locationOption: AMapLocationClientOption? = null
    /**
     * At the end of initViews, "1" selects the Message page. Any other value selects Home at index
     * newsEnabled + 1.
     */
    private var startPage: String = "0"//为"1"时打开会话页
    /**
     * Passed to each checkMaintenance call, which writes the maintenance time fields into it. The
     * same Bundle is reused across checks.
     */
    private var extraBundle = Bundle()
    var bundleData: String = ""

    //网络状态广播
    private lateinit var networkReceiver: NetBroadcastReceiver

    /**
     * A blocking form of the maintenance check. It runs the same two requests on a worker thread
     * and waits for that thread. It then records the result in ApiClient.downTimePending and fills
     * the bundle, instead of opening the maintenance page.
     */
    class Checker {
        companion object {
            /**
             * On return, the bundle holds times, date, entimes and endate only if the server
             * reported isupdate "yes".
             */
            fun startCheck(bundle: Bundle) {
                val runnable = object : Runnable {
                    override fun run() {
                        try {
                            val okHttpClient = OkHttpClient()
                            // The status request always uses env=prod. The second request uses
                            // ApiClient.serverEnv.
                            val request = Request.Builder().url(ApiClient.APP_CONFIG_URL + "api/fetch_all_configs?appName=maintain_status&env=prod").build()
                            val response = okHttpClient.newCall(request).execute()
                            // Any failure in this block (network error, null body, parse error)
                            // lands in the outer catch. In that case downTimePending and the
                            // bundle are left as they were.
                            val result = response.body()!!.string()
                            //停机校验状态码
                            val maincode = GsonUtils.toJsonObject(result).getString("code")
                            LogUtils.info("停机校验状态码:" + maincode)
                            // 状态码为1000时不再读取停机数据
                            if ("1000" == maincode) {
                                // This return leaves both the bundle and downTimePending
                                // untouched.
                                return
                            }
                            try {
                                val okHttpClient = OkHttpClient()
                                val request =
                                    Request.Builder().url(ApiClient.APP_CONFIG_URL + "api/fetch_all_app_address?appName=maintain_page&env=${ApiClient.serverEnv}")
                                        .build()
                                val response: Response = okHttpClient.newCall(request).execute()
                                var result = response.body()!!.string()
                                // Tabs and line breaks are stripped before the text is handed to
                                // GsonUtils.
                                result = result
                                    .replace("\r\n\t", "")
                                    .replace("\t", "")
                                    .replace("\r", "")
                                    .replace("\n", "")
                                    .replace("\r\n", "")
                                LogUtils.info("停机数据:$result")
                                //是否启用停机维护
                                val isupdate = GsonUtils.toJsonObject(result).getString("isupdate")
                                val syntime = GsonUtils.toJsonObject(result).getString("times")
                                val sydate = GsonUtils.toJsonObject(result).getString("date")
                                val endtime = GsonUtils.toJsonObject(result).getString("entimes")
                                val endate = GsonUtils.toJsonObject(result).getString("endate")
                                LogUtils.info("停机数据：" + maincode + isupdate + syntime + sydate + endtime + endate)

                                // Only the exact string "yes" sets the flag. Any other value,
                                // including "Yes", sets it to 0.
                                if (isupdate == "yes") {//启用停机状态
                                    bundle.putString("times", syntime)
                                    bundle.putString("date", sydate)
                                    bundle.putString("entimes", endtime)
                                    bundle.putString("endate", endate)
                                    ApiClient.downTimePending = 1
                                } else {
                                    ApiClient.downTimePending = 0
                                }

                            } catch (e: Exception) {
                                e.printStackTrace()
                                LogUtils.info("停机服务异常访问：" + e)
                            }

                        } catch (e: Exception) {
                            e.printStackTrace()
                            LogUtils.info("停机服务异常访问：" + e)
                        }
                    }
                }
                // The request runs on a separate thread because Android refuses network calls on
                // the main thread.
                val thread = Thread(runnable)
                thread.start()
                // join makes startCheck return only after the worker finishes, so callers see the
                // bundle and flag already set. The calling thread is blocked for the duration of
                // both requests.
                thread.join()
            }
        }
    }

    /**
     * This is a sticky event, so it is also delivered on later registrations. Clearing
     * openAppPackage afterwards means a redelivered event launches nothing unless a new package
     * name has been set.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun ThirdSelect(third: StringHolder) {
        // The URI in third.text is opened only if the package named in ApiClient.openAppPackage is
        // installed. The package name is cleared either way.
        if (isAppInstalled(this@HomeActivity, ApiClient.openAppPackage)) {
            val intent = Intent()
            intent.data = Uri.parse(third.text)
            // NEW_TASK starts the target app in its own task rather than on top of this activity's
            // stack.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
        ApiClient.openAppPackage = ""
    }

    /**
     * Consumes ApiClient.openAppUrl once. The URL is cleared before WebViewActivity starts, so the
     * next onResume does not open it again.
     */
    fun openPendingAppUrl() {
        if (ApiClient.openAppUrl.isNotEmpty()) {
            val bundle = Bundle()
            bundle.putString("webUrl", ApiClient.openAppUrl)
            ApiClient.openAppUrl = ""
            ActivityJumpUtils.startActivity(this, WebViewActivity::class.java, bundle)
        }
    }

    @SuppressLint("InlinedApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // STATE_HIDDEN keeps the keyboard closed when the screen opens. ADJUST_RESIZE shrinks the
        // window, so inputs in the web pages stay above the keyboard.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
    }

    /**
     * Order matters here. The News menu item is removed before the pager listener starts mapping
     * page positions to menu positions, so that both lists have the same count. The adapter must
     * exist before the initial page is chosen at the end.
     */
    override fun initViews() {
        // 注册 EventBus
        EventBus.getDefault().register(this)
        ApiClient.loginFrom = "home"
        // 禁用图标自动着色
        findViewById<BottomNavigationView>(R.id.bottomNaView).itemIconTintList = null
        findViewById<BottomNavigationView>(R.id.bottomNaView)
            .setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
                override fun onNavigationItemSelected(item: MenuItem): Boolean {
                    // Every tab selection starts a background maintenance check before the page
                    // switches.
                    checkMaintenance(extraBundle)
                    val timeInMillis = System.currentTimeMillis()
                    when (item.itemId) {
                        R.id.item_message -> {
                            findViewById<CustomScrollViewPager>(R.id.viewPager).setCurrentItem(0)
                            // Example, starting with messageClickTime at 0. A tap at t=0 only sets
                            // messageTabState. At t=5000 the page refreshes and the time is
                            // stored. At t=7000 the refresh is skipped (2000 ≤ 3000). At t=8500 it
                            // refreshes again.
                            if (messageTabState == 1) {
                                if (timeInMillis - messageClickTime > 3000) {
                                    val messageFragment = bottomAdapter.getItem(0) as MessageFragment
                                    messageFragment.refreshHomePage()
                                    messageClickTime = timeInMillis
                                }
                            } else {
                                messageTabState = 1
                            }
                            return true
                        }
                        R.id.item_news -> {
                            // Page 1 is News only when newsEnabled is 1. Otherwise this menu item
                            // has already been removed and cannot be selected.
                            findViewById<CustomScrollViewPager>(R.id.viewPager).setCurrentItem(1)
                            if (timeInMillis - newsClickTime > 3000) {
                                val newsFragment = bottomAdapter.getItem(1) as NewsFragment
                                newsFragment.refreshHomePage()
                                newsClickTime = timeInMillis
                            }
                            return true
                        }
                        R.id.item_home -> {
                            // Home sits at page 1 without News and page 2 with it.
                            findViewById<CustomScrollViewPager>(R.id.viewPager).setCurrentItem(
                                newsEnabled + 1
                            )
                            if (timeInMillis - newsClickTime > 3000) {
                                val homeFragment = bottomAdapter.getItem(newsEnabled + 1) as HomeFragment
                                homeFragment.refreshHomePage()
                                newsClickTime = timeInMillis
                            }
                            return true
                        }

                        R.id.item_mine -> {
                            // Mine sits at page 2 without News and page 3 with it. As with
                            // Message, its first selection only marks the tab.
                            findViewById<CustomScrollViewPager>(R.id.viewPager).setCurrentItem(
                                newsEnabled + 2
                            )
                            if (mineTabState == 1) {
                                if (timeInMillis - mineClickTime > 3000) {
                                    val mineFragment =
                                        bottomAdapter.getItem(newsEnabled + 2) as MineFragment
                                    mineFragment.refreshHomePage()
                                    mineClickTime = timeInMillis
                                }
                            } else {
                                mineTabState = 1
                            }
                            return true
                        }
                    }
                    // Returning false for any other id tells BottomNavigationView not to show the
                    // item as selected.
                    return false
                }
            })
        // Removing the item makes menu positions match pager positions, which onPageSelected,
        // setbundle and onResume depend on.
        if (newsEnabled != 1) {//未开启要闻时移除要闻菜单
            findViewById<BottomNavigationView>(R.id.bottomNaView).menu.removeItem(R.id.item_news)
        }
        addBadgeView()
        val mViewPager = findViewById<CustomScrollViewPager>(R.id.viewPager)
        initPagerAdapter(mViewPager)
        registerNetworkReceiver()
        findViewById<CustomScrollViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                // Keeps the bottom bar in sync when the user swipes. menu.getItem(position) is
                // valid only because the menu and the pager hold the same pages in the same order.
                findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(position).setChecked(true)
                pageIndex = position
            }
            override fun onPageScrollStateChanged(state: Int) {}
        })
        val pager = findViewById<CustomScrollViewPager>(R.id.viewPager)
        // A limit of 3 on each side covers every distance between four pages, so all fragments are
        // kept alive rather than recreated on a tab switch.
        pager.offscreenPageLimit = 3 // 预加载所有 Fragment
        if (startPage == "1") {
            findViewById<CustomScrollViewPager>(com.meltatec.CPC.R.id.viewPager).currentItem = 0//选中会话页
        } else {
            findViewById<CustomScrollViewPager>(com.meltatec.CPC.R.id.viewPager).currentItem = newsEnabled + 1//默认选中首页
        }
    }

    /**
     * A sticky JsHolder event runs its script in the fragment at position 0, which is always
     * MessageFragment.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun setRefreshMessage(jsHolder: JsHolder) {
        if (bottomAdapter.getFragments() != null) {
            if (bottomAdapter.getFragments().size > 0) {
                val messageFragment = bottomAdapter.getFragments()[0] as MessageFragment
                messageFragment.runJs(jsHolder.js)
            }
        }
    }

    /**
     * Any non-empty String posted to the default EventBus triggers this. It refreshes the page
     * whose menu item is checked. With News on, a checked News item (position 1) matches none of
     * the branches, so nothing refreshes.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun setbundle(bundle:String) {
        if (bundle != "") {
            if (findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(0).isChecked) {
                val messageFragment = bottomAdapter.getItem(0) as MessageFragment
                messageFragment.refreshHomePage()
            } else if (findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(1 + newsEnabled).isChecked) {
                val homeFragment = bottomAdapter.getItem(1 + newsEnabled) as HomeFragment
                homeFragment.refreshHomePage()
            } else if (findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(2 + newsEnabled).isChecked) {
                val mineFragment = bottomAdapter.getItem(2 + newsEnabled) as MineFragment
                mineFragment.refreshHomePage()
            }
        }
    }

    override fun onLoadData() {}

    /**
     * Takes the first child of BottomNavigationView as its menu view, and that menu view's first
     * child as the Message tab. The badge layout is then added inside that tab. The casts depend
     * on the Material library's internal view structure.
     */
    private fun addBadgeView() {
        //获取底部菜单view
        val bottomMenuView: BottomNavigationView = findViewById<BottomNavigationView>(R.id.bottomNaView)
        val menuView: BottomNavigationMenuView = bottomMenuView.getChildAt(0) as BottomNavigationMenuView
        //获取底部某个tab
        val iconView: View = menuView.getChildAt(0)
        val itemView = iconView as BottomNavigationItemView
        val badge: View = LayoutInflater.from(this).inflate(R.layout.menu_badge_number, menuView, false)
        //获取badgeView
        badgeView = badge.findViewById<TextView>(R.id.tv_msg_count)
        itemView.addView(badge)
    }

    /**
     * Examples: 150 shows "99+", 7 shows "7", and 0 or a negative count hides the badge.
     */
    fun updateBadge(msgCount: Int) {
        if (msgCount > 0) {
            if (msgCount > 99) {
                badgeView!!.text = "99+"
            } else {
                badgeView!!.text = msgCount.toString() + ""
            }
            badgeView!!.visibility = View.VISIBLE
        } else {
            badgeView!!.visibility = View.GONE
        }
    }

    /**
     * Registered once in initViews and unregistered in onDestroy. Wi-Fi state, Wi-Fi network state
     * and connectivity changes all reach NetBroadcastReceiver.
     */
    private fun registerNetworkReceiver() {
        networkReceiver = NetBroadcastReceiver()
        val filter = IntentFilter()
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkReceiver, filter)
    }

    /**
     * The order of addFragment calls fixes the page indices: Message 0, News 1 only if enabled,
     * then Home and Mine. Everything indexed as newsEnabled + 1 or + 2 assumes this order.
     */
    private fun initPagerAdapter(viewPager: ViewPager) {
        bottomAdapter = MainPagerAdapter(supportFragmentManager)
        bottomAdapter.addFragment(MessageFragment().newInstance(this))
        if (newsEnabled == 1) {
            bottomAdapter.addFragment(NewsFragment().newInstance(this))
        }
        bottomAdapter.addFragment(HomeFragment().newInstance(this))
        bottomAdapter.addFragment(MineFragment().newInstance(this))
        viewPager.adapter = bottomAdapter
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_home
    }

    /**
     * Request code 1 carries a scan result in the "result" extra. The checks run in order, and the
     * first substring match wins. The order is: login codes, new-QR callbacks, organisation joins,
     * web URLs, organisation codes, and finally anything else, which is formatted into a URL.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1) {
            if (data != null) {
                // The !! throws if the result extra is absent.
                var qrResult = data.getStringExtra("result")!!
                val bundle = Bundle()
                if (qrResult.contains("loginType=")) {
                    val qrIntent = Intent(this, QRLoginActivity::class.java)
                    qrIntent.putExtra(PrefKeys.QR_LOGIN_CODE, qrResult)
                    startActivity(qrIntent)
                } else if (qrResult.contains("appGetNewQRUrl")) {
                    val callBack = data.getStringExtra("callBack")
                    // the scanned text is passed to JavaScript as a quoted string literal
                    val path = "$callBack(${JSONObject.quote(qrResult)})"
                    val webView = findViewById<X5WebView>(R.id.webView)
                    webView.evaluateJavascript(path) { }
                } else if (qrResult.contains("joinOrgInfo") || qrResult.contains("joinOrg")) {
                    val path = "QRJoinOrg(${JSONObject.quote(qrResult)})"
                    val webView = findViewById<X5WebView>(R.id.webView)
                    webView.evaluateJavascript(path) { }
                } else {
                    if (StringUtils.isWebUrl(qrResult)) {
                        bundle.putString("webUrl", qrResult + (if (qrResult.contains("?")) "&" else "?") + SpUtils.getString(PrefKeys.URL_PARAMS))
                        // Marks in shared ApiClient state that this WebViewActivity was opened
                        // from a scan.
                        ApiClient.openedByScan = 1
                        ActivityJumpUtils.startActivity(
                            this,
                            WebViewActivity::class.java,
                            bundle
                        )
                    } else if (StringUtils.isOrgCode(qrResult)) {
                        // authMode stays 1 only while this request is in flight. Every callback
                        // below sets it back to 0.
                        ApiClient.authMode = 1
                        ApiClient.getInstance()
                            .apiService.getOrgId(SpUtils.getString(
                                PrefKeys.ORG_ID
                            ),
                                qrResult
                            )
                            .compose(RxSchedulers.transformer(this)).subscribe(object :
                                BaseObserver<String>(compositeDisposable) {
                                public override fun handleResult(data: String) {
                                    handleData(data)
                                }

                                public override fun onError(e: Throwable) {
                                    ApiClient.authMode = 0
                                    ToastUtils.show(PrefKeys.REQUEST_FAILED)
                                }

                                public override fun handleErrorMessage(message: String?) {
                                    ApiClient.authMode = 0
                                    // The toast appears only when a message exists, and it shows
                                    // the fixed REQUEST_FAILED text rather than the server
                                    // message.
                                    message?.let { ToastUtils.show(PrefKeys.REQUEST_FAILED) }
                                }

                                public override fun showError(exception: BaseObserver.ExceptionReason?) {
                                    ApiClient.authMode = 0
                                    ToastUtils.show(PrefKeys.REQUEST_FAILED)
                                }

                                // Data starting with "mpmsell" is split on "#". For example,
                                // "mpmsell#200#x" is passed whole to ticketMachineFun in the Home
                                // page's web view, while "mpmsell#500#msg" shows "msg" in a
                                // non-cancelable dialog. Any other data is opened as a URL with
                                // the stored params appended.
                                private fun handleData(data: String) {
                                    ApiClient.authMode = 0
                                    if (!StringUtils.isEmpty(data) && data.startsWith("mpmsell")) {
                                        val back = data.split("#")
                                        if (back[1] == "200") {
                                            val homeFragment = bottomAdapter.getItem(1 + newsEnabled) as HomeFragment
                                            // requireView throws if the Home fragment's view has
                                            // not been created.
                                            val webView = homeFragment.requireView().findViewById<X5WebView>(R.id.webView)
                                            webView.evaluateJavascript("ticketMachineFun(${JSONObject.quote(data)})") { }
                                        } else {
                                            AlertDialog.Builder(this@HomeActivity)
                                                .setTitle(R.string.warm_prompt)
                                                .setMessage(back[2].toString())
                                                .setPositiveButton(R.string.iknow, null)
                                                .setCancelable(false).create().show()
                                        }
                                    } else {
                                        bundle.putString("webUrl", data + (if (data.contains("?")) "&" else "?") + SpUtils.getString(PrefKeys.URL_PARAMS))
                                        ActivityJumpUtils.startActivity(
                                            this@HomeActivity,
                                            WebViewActivity::class.java,
                                            bundle
                                        )
                                    }
                                }
                            })
                    } else {
                        bundle.putString("webUrl", StringUtils.formatSQURL(qrResult))
                        ApiClient.openedByScan = 1
                        ActivityJumpUtils.startActivity(
                            this,
                            WebViewActivity::class.java,
                            bundle
                        )
                    }
                }
            }
        }
    }

    /**
     * Unregistration pairs with initViews. The location client is destroyed only if initLocation
     * created one.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
        unregisterReceiver(networkReceiver)
        locationClient?.onDestroy()
    }

    /**
     * Returning true consumes the back key, so the activity is not finished and stays alive in the
     * background.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // 按返回键时回到桌面，不关闭页面
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val intent = Intent(Intent.ACTION_MAIN)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.addCategory(Intent.CATEGORY_HOME)
            startActivity(intent)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen starts a new background maintenance check.
        checkMaintenance(extraBundle)
        // 刷新底部标题
        updateBottomNavTitles()
        //刷新当前选中的页面
        if (findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(0 + newsEnabled).isChecked) {
            if (newsEnabled == 1) {
                val newsFragment = bottomAdapter.getItem(1) as NewsFragment
                newsFragment.refreshHomePage()
            } else {
                val messageFragment = bottomAdapter.getItem(0) as MessageFragment
                messageFragment.refreshHomePage()
            }
        } else if (findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(1 + newsEnabled).isChecked) {
            val homeFragment = bottomAdapter.getItem(1 + newsEnabled) as HomeFragment
            homeFragment.refreshHomePage()
        } else {
            if (findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(2 + newsEnabled).isChecked) {
                val mineFragment = bottomAdapter.getItem(2 + newsEnabled) as MineFragment
                mineFragment.refreshHomePage()
            }
        }
        // Pending settings are applied before the pending URL is opened, so page URLs and language
        // are updated first.
        applyPendingSettings()
        openPendingAppUrl()
    }

    override fun onStop() {
        super.onStop()
    }

    /**
     * Takes a raw pager index. Callers must add newsEnabled themselves to reach Home or Mine.
     */
    fun setCurrentPage(index: Int) {
        findViewById<CustomScrollViewPager>(R.id.viewPager).setCurrentItem(index)
    }

    /** The page's systemShare: the system chooser with the title, text and link. */
    fun systemShare(title: String?, desc: String?, url: String?, icon: String?, callback: String?, webView: X5WebView) {
        // Forwards the page's share request to WebShare along with the web view that made it.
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

    /**
     * Notifies pages only when the fragment count equals 3 + newsEnabled, meaning the adapter
     * holds every page. Message and Home receive notifyNetworkChanged, while News and Mine receive
     * notifyNetworkState.
     */
    fun updateFragmentsState(isConnected: Int) {
        val fragments = bottomAdapter.getFragments()
        if (fragments != null) {
            if (fragments.size == 3 + newsEnabled) {
                if (newsEnabled == 1) {
                    (fragments[0] as MessageFragment).notifyNetworkChanged(isConnected)
                    (fragments[1] as NewsFragment).notifyNetworkState(isConnected)
                    (fragments[2] as HomeFragment).notifyNetworkChanged(isConnected)
                    (fragments[3] as MineFragment).notifyNetworkState(isConnected)
                } else {
                    (fragments[0] as MessageFragment).notifyNetworkChanged(isConnected)
                    (fragments[1] as HomeFragment).notifyNetworkChanged(isConnected)
                    (fragments[2] as MineFragment).notifyNetworkState(isConnected)
                }
            }
        }
    }

    /**
     * Null fixes are ignored. An errorCode of 0 counts as success. A success serializes address,
     * latitude and longitude through LocationModel and calls jsCallbackName in the web view. For
     * example, with a callback name of "onLoc" the script is "onLoc({...})".
     */
    override fun onLocationChanged(aMapLocation: AMapLocation?) {
        if (null != aMapLocation) {
            if (aMapLocation.errorCode == 0) {
                //可在其中解析amapLocation获取相应内容。
                val locationModel = LocationModel()
                locationModel.locationName = aMapLocation.address
                locationModel.latitude = aMapLocation.latitude
                locationModel.longitude = aMapLocation.longitude
                val json = GsonUtils.toJson(locationModel)
                val path = "$jsCallbackName($json)"
                val webView = findViewById<X5WebView>(R.id.webView)
                webView.evaluateJavascript(path) { }
            } else {
                //定位失败
                ToastUtils.show("定位失败！")
                Log.e("高德定位", aMapLocation.errorInfo)
            }
        }
    }

    /**
     * 底部导航标题
     */
    private fun updateBottomNavTitles() {
        // Titles change only once a Home title is stored. Menu positions shift by one when News is
        // on, and the News title is a fixed literal rather than a stored value.
        if (SpUtils.getString(PrefKeys.HOME_TITLE) != "") {
            findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(0)
                .setTitle(SpUtils.getString(PrefKeys.MESSAGE_TITLE))
            if (newsEnabled == 1) {
                findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(1).setTitle("要闻")
                findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(2)
                    .setTitle(SpUtils.getString(PrefKeys.HOME_TITLE))
                findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(3)
                    .setTitle(SpUtils.getString(PrefKeys.MINE_TITLE))
            } else {
                findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(1)
                    .setTitle(SpUtils.getString(PrefKeys.HOME_TITLE))
                findViewById<BottomNavigationView>(R.id.bottomNaView).menu.getItem(2)
                    .setTitle(SpUtils.getString(PrefKeys.MINE_TITLE))
            }
        }
    }

    //检测包名是否存在
    fun isAppInstalled(context: Context, packageName: String?): Boolean {
        // A null or empty name returns false without a lookup. getApplicationInfo throws
        // NameNotFoundException for an unknown package, which also yields false.
        // GET_UNINSTALLED_PACKAGES additionally matches apps that were removed with their data
        // kept.
        var installed = false
        if (!TextUtils.isEmpty(packageName)) {
            try {
                context.packageManager.getApplicationInfo(packageName!!, PackageManager.GET_UNINSTALLED_PACKAGES)
                installed = true
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }
        }
        return installed
    }

    //应用市场的包名
    private val supportApp = listOf<String?>(
        "com.xiaomi.market",
        "com.huawei.appmarket",
        "com.meizu.mstore",
        "com.oppo.market",
        "com.bbk.appstore",
        "com.android.vending",
        "com.wandoujia.phoenix2",
        "com.dragon.android.pandaspace",
        "com.pp.assistant",
        "com.sogou.androidtool",
        "com.sec.android.app.samsungapps",
        "com.lenovo.leos.appstore",
        "zte.com.market",
        "com.hiapk.marketpho",
        "com.yingyonghui.market",
        "com.mappn.gfan",
        "com.hiapk.marketpho",
        "cn.goapk.market",
        "com.yulong.android.coolmart",
        "com.coolapk.market",
        "com.gionee.aora.market",
        "com.tencent.android.qqdownloader",
        "com.qihoo.appstore",
        "com.baidu.appsearch"
    )

    /**
     * 应用待处理的页面地址和语言设置
     */
    private fun applyPendingSettings() {
        // Runs only while ApiClient.settingsPending is 1. Both flags are cleared at the end, so
        // each request is applied once, on the next onResume.
        if (ApiClient.settingsPending == 1) {
            if (bottomAdapter.getFragments() != null) {
                // 更新各页面地址
                setCurrentPage(2)
                val messageFragment = bottomAdapter.getItem(0) as MessageFragment
                messageFragment.loadMessageUrl(SpUtils.getString(PrefKeys.MESSAGE_URL))
                if (newsEnabled == 1) {
                    val newsFragment = bottomAdapter.getItem(1) as NewsFragment
                    newsFragment.loadNewsUrl(SpUtils.getString(PrefKeys.NEWS_URL))
                }
                val homeFragment = bottomAdapter.getItem(1 + newsEnabled) as HomeFragment
                homeFragment.loadHomeUrl(SpUtils.getString(PrefKeys.HOME_URL))
                val mineFragment = bottomAdapter.getItem(2 + newsEnabled) as MineFragment
                mineFragment.loadPage(SpUtils.getString(PrefKeys.MY_URL))
                // Re-applies the rule that menu positions must match pager positions while News is
                // off.
                if (newsEnabled != 1) {//未开启要闻时移除要闻菜单
                    findViewById<BottomNavigationView>(R.id.bottomNaView).menu.removeItem(R.id.item_news)
                }
            }
            // "zh" maps to language 2 and "en" to 1. "system" and any other value, including an
            // empty string, map to 0 and store "system".
            when (ApiClient.pendingLang) {
                "zh" -> {
                    I18nUtils.applyLanguage(this, 2)
                    updateBottomNavTitles()
                    SpUtils.putString("morelang", "chinese")
                }
                "en" -> {
                    I18nUtils.applyLanguage(this, 1)
                    updateBottomNavTitles()
                    SpUtils.putString("morelang", "english")
                }
                "system" -> {
                    I18nUtils.applyLanguage(this, 0)
                    updateBottomNavTitles()
                    SpUtils.putString("morelang", "system")
                }
                else -> {
                    I18nUtils.applyLanguage(this, 0)
                    updateBottomNavTitles()
                    SpUtils.putString("morelang", "system")
                }
            }
            ApiClient.pendingLang = ""
            ApiClient.settingsPending = 0
        }
    }

    /**
     * The first call builds and starts the client. Later calls stop and restart the existing
     * client, so a new fix is requested each time.
     */
    fun restartLocation() {
        if (locationClient == null) {
            initLocation()
        } else {
            // 确保无论处于什么状态都能强制重启
            locationClient!!.stopLocation()
            locationClient!!.startLocation()
        }
    }

    /**
     * Builds the client with applicationContext, so the client does not hold the activity. Options
     * used: sign-in purpose, high-accuracy mode, a 1000 ms interval, address lookup (which fills
     * aMapLocation.address for onLocationChanged) and allowed mock locations. The options are
     * applied before stopLocation and startLocation.
     */
    private fun initLocation() {
        AppStarter().initAMap(this)
        //初始化client
        try {
            locationClient = AMapLocationClient(applicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        //设置定位回调监听
        locationClient!!.setLocationListener(this)
        //初始化AMapLocationClientOption对象
        locationOption = AMapLocationClientOption()
        // 设置定位场景
        locationOption!!.setLocationPurpose(AMapLocationClientOption.AMapLocationPurpose.SignIn)
        locationOption!!.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
        // 设置是否获取最新的位置
        locationOption!!.setOnceLocationLatest(true)
        // 设置定位间隔为 1s
        locationOption!!.setInterval(1000)

        //设置是否返回地址信息
        locationOption!!.setNeedAddress(true)
        //设置是否允许模拟位置
        locationOption!!.setMockEnable(true)
        if (locationClient != null) {
            /*
            * 设置定位参数
            */
            locationClient!!.setLocationOption(locationOption)
            // 停止上次定位
            locationClient!!.stopLocation()
            // 开启新的定位
            locationClient!!.startLocation()
        }
    }

    /**
     * 检查是否处于停机维护，是则打开停机维护页面
     */
    fun checkMaintenance(bundle: Bundle) {
        // Fire-and-forget, unlike Checker.startCheck. The calling thread does not wait, and a
        // positive result opens DownTimeActvity instead of only setting a flag. It runs on every
        // tab selection and every onResume, so each of these can cost up to two HTTP requests.
        Thread(Runnable {
            try {
                val okHttpClient = OkHttpClient()
                val request = Request.Builder().url(ApiClient.APP_CONFIG_URL + "api/fetch_all_configs?appName=maintain_status&env=prod").build()
                val response = okHttpClient.newCall(request).execute()
                val result = response.body()!!.string()
                //停机校验状态码
                val maincode = GsonUtils.toJsonObject(result).getString("code")
                LogUtils.info("停机校验状态码:" + maincode)
                // 状态码为1000时不再读取停机数据
                if ("1000" == maincode) {
                    // Exits only the Runnable, ending the worker thread. checkMaintenance itself
                    // has already returned.
                    return@Runnable
                }
                try {
                    val okHttpClient = OkHttpClient()
                    val request =
                        Request.Builder().url(ApiClient.APP_CONFIG_URL + "api/fetch_all_app_address?appName=maintain_page&env=${ApiClient.serverEnv}")
                            .build()
                    val response: Response = okHttpClient.newCall(request).execute()
                    var result = response.body()!!.string()
                    result = result
                        .replace("\r\n\t", "")
                        .replace("\t", "")
                        .replace("\r", "")
                        .replace("\n", "")
                        .replace("\r\n", "")
                    // Also removes every remaining whitespace character, including spaces inside
                    // JSON string values. For example, a value "a b" is read as "ab".
                    result = Regex("\\s").replace(result, "")
                    LogUtils.info("停机数据:$result")
                    //是否启用停机维护
                    val isupdate = GsonUtils.toJsonObject(result).getString("isupdate")
                    val syntime = GsonUtils.toJsonObject(result).getString("times")
                    val sydate = GsonUtils.toJsonObject(result).getString("date")
                    val endtime = GsonUtils.toJsonObject(result).getString("entimes")
                    val endate = GsonUtils.toJsonObject(result).getString("endate")
                    LogUtils.info("停机数据:" + maincode + isupdate + syntime + sydate + endtime + endate)

                    // On this path the four time fields travel in the bundle to DownTimeActvity.
                    // downTimePending is not set here, unlike in Checker.
                    if (isupdate == "yes") {//启用停机状态，跳转停机维护页面
                        bundle.putString("times", syntime)
                        bundle.putString("date", sydate)
                        bundle.putString("entimes", endtime)
                        bundle.putString("endate", endate)
                        ActivityJumpUtils.startActivity(this@HomeActivity, DownTimeActvity::class.java, bundle)
                        ActivityStack.get().finishAll()
                    } else {
                        // Any value other than "yes" clears the shared downtime flag. A failed
                        // request leaves the flag as it was.
                        ApiClient.downTimePending = 0
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtils.info("停机服务异常访问：" + e)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                LogUtils.info("停机服务异常访问：" + e)
            }
        }).start()
    }
}
