/*
 * Hosts a web page in a fragment and connects it to the app through injected script calls and
 * browser-client callbacks. The page URL from preferences is loaded only once, on the first moment
 * the view exists and the fragment is visible. urlPending links onActivityCreated and
 * setUserVisibleHint for this. The client shows or hides the no-network panel and swaps its icon
 * as pages start, finish or fail. A long press on an image asks for storage permission, confirms,
 * and saves the image on a background thread. The hosting activity pushes pending data and network
 * state into the page through refreshHomePage and notifyNetworkState.
 */
package app.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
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
import com.meltatec.CPC.view.StateButton
import com.meltatec.CPC.view.X5WebView
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import com.tbruyelle.rxpermissions2.RxPermissions

import app.bootstrap.PermissionUtils
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils
import org.json.JSONObject

class MineFragment : Fragment() {

    /**
     * True from view setup until the stored URL is first loaded; it stops the page loading twice
     * and stops loading before the view exists.
     */
    private var urlPending: Boolean = false

    fun newInstance(context: AppCompatActivity): MineFragment {
        return MineFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The layout must hold the webView, ll_not_network, tv_state and stb_retry views that the
     * other methods look up by id.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    // Hands the activity's pending data to the page's refresh hook, then clears it
    fun refreshHomePage() {
        // The view is null before creation or after destruction, so the call does nothing then.
        val webView = view?.findViewById<X5WebView>(R.id.webView)
        webView?.let {
            // Assumes the host is HomeActivity; any other host throws on this cast.
            val homeActivity = context as HomeActivity
            if (homeActivity.bundleData != "") {
                // quote escapes the data as a JS string literal, so bundleData abc becomes
                // homePageNeedRefresh("abc") and embedded quotes cannot break the call.
                webView.evaluateJavascript("javascript:homePageNeedRefresh(${JSONObject.quote(homeActivity.bundleData)})", RefreshWithUrlCallback)
                // Clearing makes the data go to the page only once; the next refresh uses the
                // no-argument form.
                homeActivity.bundleData = ""
            } else {
                webView.evaluateJavascript("javascript:homePageNeedRefresh()", RefreshCallback)
            }
        }
    }

    fun notifyNetworkState(value: Int) {
        val webView = view?.findViewById<X5WebView>(R.id.webView)
        webView?.let {
            // The page can register its own callback name in preferences; without one the fixed
            // listenInternet function is called.
            val callbackFuncName = SpUtils.getString(PrefKeys.JS_NETWORK_CALLBACK)
            if (!StringUtils.isEmpty(callbackFuncName)) {
                // The value is passed as a string, so a stored name onNet and value 1 run
                // onNet("1").
                webView.evaluateJavascript("$callbackFuncName(\"$value\")", NetworkListenCallback)
            } else {
                webView.evaluateJavascript("listenInternet(\"$value\")", NetworkListenFallbackCallback)
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        urlPending = true
        requireView().findViewById<X5WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(webView: WebView?, s: String?) {
                super.onPageFinished(webView, s)
                // The panel is hidden only when connected, so an offline load keeps the panel
                // shown by onPageStarted.
                if (NetworkUtils.isConnected()) {
                    view?.findViewById<LinearLayout>(R.id.ll_not_network)?.visibility = LinearLayout.GONE
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                if (!NetworkUtils.isConnected()) {
                    requireView().findViewById<LinearLayout>(R.id.ll_not_network).visibility = LinearLayout.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_state).setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_nonet, 0, 0)
                }
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // Load errors only tag the crash report scene; the panel is not changed here.
                CrashReport.setUserSceneTag(activity, 160484)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                // Assumes the client always gives a response for HTTP errors; a null one throws.
                val statusCode = errorResponse!!.statusCode
                CrashReport.setUserSceneTag(activity, 160484)
                when (statusCode) {
                    // Only a 404 changes the state icon; other status codes just tag the crash
                    // report.
                    404 -> requireView().findViewById<TextView>(R.id.tv_state).setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_404, 0, 0)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                // Cancelling stops the load of a page with a certificate error instead of going
                // on.
                handler!!.cancel()
                CrashReport.setUserSceneTag(activity, 160484)
            }
        }

        requireView().findViewById<StateButton>(R.id.stb_retry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Retry reloads whatever page is current, not the stored URL.
                requireView().findViewById<X5WebView>(R.id.webView).reload()
            }
        })

        requireView().findViewById<X5WebView>(R.id.webView).setOnLongClickListener(object : View.OnLongClickListener {
            @SuppressLint("CheckResult")
            override fun onLongClick(v: View): Boolean {
                val webView = requireView().findViewById<X5WebView>(R.id.webView)
                val hitTestResult = webView.hitTestResult
                // Only image hits are handled; hitTestResult.extra then holds the image URL used
                // below.
                if (hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                    val permissions = activity?.let { RxPermissions(it) }
                    // Permission is asked again on each long press, and requestEach emits one
                    // result for it.
                    permissions!!.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe { permission ->
                        if (permission.granted) {
                            // 长按事件监听
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle("提示")
                            builder.setMessage("保存图片到本地")
                            builder.setPositiveButton("确认", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface, which: Int) {
                                    // 获取图片的路径
                                    val saveImgUrl = hitTestResult.extra
                                    // The save runs on a new thread, away from the UI thread that
                                    // runs this listener.
                                    Thread(SaveImageRunnable(saveImgUrl)).start()
                                }
                            })
                            builder.setNegativeButton("取消", DismissClickListener)
                            builder.create().show()
                        } else if (permission.shouldShowRequestPermissionRationale) {
                            //拒绝权限请求
                            ToastUtils.show("拒绝权限申请")
                        } else {
                            // Permission was refused with "don't ask again", so only the system
                            // settings can grant it now.
                            PermissionUtils.goToSettings(activity)
                        }
                    }
                    // Returning true takes the event for images; false lets the web view handle
                    // other long presses.
                    return true
                }
                return false
            }
        })
        // 创建时已是可见页（提示先于此处到达）则现在加载
        if (userVisibleHint) setUserVisibleHint(true)
    }

    //刷新界面
    fun loadPage(myURL: String) {
        val webView = view?.findViewById<X5WebView>(R.id.webView)
        webView?.let {
            // 同一地址才在页面内重载；新地址直接加载，重载脚本会作用于旧页面
            if (webView.url == myURL) webView.loadUrl("javascript:window.location.reload( true )") else webView.loadUrl(myURL)
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Runs once, when both pending and visible; hints that arrive before onActivityCreated
        // find urlPending still false and are skipped.
        if (urlPending && userVisibleHint) {
            //加载url
            requireView().findViewById<X5WebView>(R.id.webView).loadUrl(SpUtils.getString(PrefKeys.MY_URL))
            // Cleared after the first load, so later visibility changes do not reload the page.
            urlPending = false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun onResume() {
        super.onResume()
    }

}
