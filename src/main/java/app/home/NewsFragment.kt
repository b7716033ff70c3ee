/*
 * Shows a news web page in an X5WebView inside a fragment, and lets the host activity push refresh
 * and network events into that page's JavaScript. onActivityCreated wires the page clients, the
 * retry and back controls and an image long-press handler, then arms urlLoadPending.
 * setUserVisibleHint performs the one deferred load of the address stored under PrefKeys.NEWS_URL,
 * once the view exists and the fragment is visible. The web clients show a no-network panel when a
 * page starts loading offline, hide it once a page finishes while online, and show the back arrow
 * only while the page has history.
 */
package app.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.meltatec.CPC.R
import com.meltatec.CPC.activity.HomeActivity
import com.meltatec.CPC.utlis.NetworkUtils
import com.meltatec.CPC.view.CrowView
import com.meltatec.CPC.view.StateButton
import com.meltatec.CPC.view.X5WebView
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import app.bootstrap.MediaSaver
import app.bootstrap.PermissionUtils
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils

import io.reactivex.functions.Consumer
import org.json.JSONObject

class NewsFragment : Fragment() {

    /**
     * Returns a fresh fragment with no arguments; the activity parameter is not read.
     */
    fun newInstance(context: AppCompatActivity): NewsFragment {
        return NewsFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_news, container, false)
    }


    /**
     * 刷新首页内容
     */
    fun refreshHomePage() {
        val mWebView = view?.findViewById<X5WebView>(R.id.webView)
        if (mWebView != null) {
            var homeActivity: HomeActivity = context as HomeActivity
            if (homeActivity!!.bundleData == "") {
                mWebView.evaluateJavascript("javascript:homePageNeedRefresh()", object :
                    ValueCallback<String?> {
                    override fun onReceiveValue(value: String?) {}
                })
            } else {
                mWebView.evaluateJavascript(
                    "javascript:homePageNeedRefresh(" + JSONObject.quote(homeActivity!!.bundleData) + ")", object :
                        ValueCallback<String?> {
                        override fun onReceiveValue(value: String?) {}
                    })
                // Clearing the data makes it reach the page once; the next refresh goes back to
                // the no-argument call.
                homeActivity!!.bundleData = ""
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    /**
     * 通知h5设备网络状态变化
     */
    fun notifyNetworkState(networkState: Int) {
        val mWebView = view?.findViewById<X5WebView?>(R.id.webView)
        if (mWebView != null) {
            val jsCallback: String? = SpUtils.getString(PrefKeys.JS_NETWORK_CALLBACK)
            if (!StringUtils.isEmpty(jsCallback)) {
                mWebView?.evaluateJavascript(
                    "$jsCallback(\"$networkState\")",
                    object : ValueCallback<String?> {
                        override fun onReceiveValue(value: String?) {}
                    })
            } else {
                mWebView?.evaluateJavascript(
                    "listenInternet(\"$networkState\")",
                    object : ValueCallback<String?> {
                        override fun onReceiveValue(value: String?) {}
                    })
            }
        }
    }

    /**
     * 标记是否还需要加载url
     */
    var urlLoadPending: Boolean = false
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Armed before the clients are wired, so the visibility check at the end of this method
        // can load the page.
        urlLoadPending = true
        val mWebView: X5WebView = requireView().findViewById(R.id.webView)
        mWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The page asked for a new window, so a bare WebView is handed back through the
                // transport message. Its first navigation is caught here and loaded into the
                // requesting WebView (the onCreateWindow parameter view), so such links open in
                // place. resultMsg must not be null.
                val newWebView: WebView = WebView(requireView().context)
                newWebView.setWebViewClient(object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        targetView: WebView,
                        url: String
                    ): Boolean {
                        view!!.loadUrl(url)
                        return true
                    }
                })
                val transport: WebView.WebViewTransport = resultMsg!!.obj as WebView.WebViewTransport
                transport.webView = newWebView
                resultMsg.sendToTarget()
                return true
            }
        })

        mWebView?.setWebViewClient(object : WebViewClient() {
            // 加载结束
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                //网络连接成功，隐藏刷新界面
                if (NetworkUtils.isConnected()) {
                    val llNotNetwork: LinearLayout? =
                        this@NewsFragment.view?.findViewById(R.id.ll_not_network)
                    if (llNotNetwork != null) {
                        llNotNetwork.visibility = View.GONE
                    }

                }
                // The back arrow tracks the page history, so it stays hidden on the first page.
                if (view!!.canGoBack()) {
                    requireView().findViewById<CrowView>(R.id.iv_back).visibility = View.VISIBLE
                } else {
                    requireView().findViewById<CrowView>(R.id.iv_back).visibility = View.GONE
                }
            }

            // 加载开始
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                val llNotNetwork: LinearLayout? =
                    this@NewsFragment.view?.findViewById<LinearLayout>(R.id.ll_not_network)
                //网络未加载，显示刷新界面
                if (!NetworkUtils.isConnected()) {
                    // The layout must contain ll_not_network, or this dereference throws.
                    llNotNetwork!!.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_state)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0,
                            R.drawable.image_nonet,
                            0,
                            0
                        )
                }
            }

            // 加载错误
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Tags later crash reports with a fixed scene id; the page and the panel are left
                // unchanged.
                CrashReport.setUserSceneTag(activity, 160484)
            }

            // 加载HTTP错误
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                response: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, response)
                // Requires a response, and only a 404 changes the panel's icon. The panel is not
                // made visible here, so the icon shows only if the offline check already revealed
                // it.
                val statusCode: Int = response!!.statusCode
                CrashReport.setUserSceneTag(activity, 160484)
                if (404 == statusCode) {
                    requireView().findViewById<TextView>(R.id.tv_state)
                        .setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0,
                            R.drawable.image_404,
                            0,
                            0
                        )
                }
            }

            // 接收SSL证书错误 取消访问
            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler?,
                error: SslError?
            ) {
                super.onReceivedSslError(view, handler, error)
                // Cancelling after the default handling means a page with a certificate error is
                // never shown.
                handler!!.cancel()
                CrashReport.setUserSceneTag(activity, 160484)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Delegates to the default, so navigation stays inside this WebView.
                return super.shouldOverrideUrlLoading(view, request)
            }
        })
        requireView().findViewById<StateButton>(R.id.stb_retry)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Reloads the current page; if still offline, onPageStarted shows the panel
                    // again.
                    mWebView?.reload()
                }
            })
        requireView().findViewById<CrowView>(R.id.iv_back)
            .setOnItemSelectListener(object : CrowView.OnItemSelectListener {
                override fun onItemSelect() {
                    // Guarded because the arrow may still be tapped before onPageFinished hides
                    // it.
                    if (mWebView.canGoBack()) {
                        mWebView.goBack()
                    }
                }
            })
        //给WebView添加长按事件监听
        mWebView.setOnLongClickListener(object : View.OnLongClickListener {
            @SuppressLint("CheckResult")
            override fun onLongClick(view: View): Boolean {
                // The hit test describes what was under the long press; for image types its extra
                // holds the image address.
                val hitTestResult: WebView.HitTestResult = mWebView.getHitTestResult()
                //如果是图片类型或者是带有图片链接的类型
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                    hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                ) {
                    // 弹出保存图片的对话框
                    var rxPermissions: RxPermissions = RxPermissions(requireActivity())
                    // requestEach emits one result per permission named, so this consumer runs
                    // once for storage.
                    rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(object : Consumer<Permission> {
                            override fun accept(permission: Permission) {
                                if (permission.granted) {
                                    val builder: AlertDialog.Builder =
                                        AlertDialog.Builder(activity)
                                    builder.setTitle("提示")
                                    builder.setMessage("保存图片到本地")
                                    builder.setPositiveButton(
                                        "确认",
                                        object : DialogInterface.OnClickListener {
                                            override fun onClick(
                                                dialog: DialogInterface?,
                                                which: Int
                                            ) {
                                                // The address is read when the user confirms, from
                                                // the hit test taken at the long press.
                                                val picUrl = hitTestResult.getExtra()
                                                //下载图片到本地(一个子线程进行)
                                                Thread {
                                                    MediaSaver.downloadImage(
                                                        picUrl
                                                    )
                                                }.start()
                                            }
                                        })
                                    builder.setNegativeButton("取消", CancelClickListener)
                                    builder.create().show()
                                } else {
                                    // A plain denial shows a toast. If the system will no longer
                                    // ask, the app settings are opened instead so the user can
                                    // grant the permission there.
                                    if (permission.shouldShowRequestPermissionRationale) {
                                        ToastUtils.show("拒绝权限申请")
                                    } else {
                                        PermissionUtils.goToSettings(activity)
                                    }
                                }
                            }
                        })
                    // Consuming the long press only for images leaves the WebView's default
                    // handling for text and links.
                    return true
                }
                return false
            }
        })
        // Already the visible page when created (its hint came before this point): load now.
        if (userVisibleHint) setUserVisibleHint(true)
    }

    fun loadNewsUrl(newsURL: String) {
        // Does nothing when the view is gone, so a call after onDestroyView is ignored.
        val mWebView: X5WebView? = view?.findViewById<X5WebView>(R.id.webView)
        if (mWebView != null) {
            // The page reloads itself in JavaScript, bypassing the cache, only when the address is
            // the one shown; a new address is loaded, as the script would run in the old page.
            if (mWebView.url == newsURL) mWebView.loadUrl("javascript:window.location.reload( true )") else mWebView.loadUrl(newsURL)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // The load needs both the flag from onActivityCreated and visibility. Hints that arrive
        // before then, or after the first load, change nothing.
        if (urlLoadPending && userVisibleHint) {
            // If no address was stored, url is null when handed to loadUrl.
            var url: String? = SpUtils.getString(PrefKeys.NEWS_URL)
            // The view exists here: a visibility change before onActivityCreated finds
            // urlLoadPending still false, and onActivityCreated then loads if already visible.
            view!!.findViewById<X5WebView>(R.id.webView).loadUrl(url)
            urlLoadPending = false

        }
    }

    override fun onResume() {
        super.onResume()
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }

    //监听取消按钮
    object CancelClickListener : DialogInterface.OnClickListener {
        /**
         * Left empty because an AlertDialog button already dismisses the dialog; cancelling just
         * closes it without saving.
         */
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }
}
