/*
 * Hosts the home web page in an X5 WebView and lets the activity push events into it through
 * JavaScript. The page is loaded in onActivityCreated, either from a saved base URL plus path or
 * from a saved home URL. A WebViewClient shows or hides the no-network panel as loads start and
 * finish, and changes its image on a 404. refreshHomePage, notifyNetworkChanged and loadHomeUrl
 * are called from outside and do nothing while the fragment has no view. A long press on an image
 * asks for storage permission and, after a confirm dialog, downloads the image on a new thread.
 */
package app.home

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.bootstrap.MediaSaver
import app.bootstrap.PermissionUtils
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils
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
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.functions.Consumer
import org.json.JSONObject

class HomeFragment : Fragment() {

    /**
     * Returns a new, empty fragment with no arguments bundle; the context parameter is not read.
     */
    fun newInstance(context: AppCompatActivity): HomeFragment {
        return HomeFragment()
    }

    //  =======================================================================窗体可见与不可见
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
    }

    override fun onResume() {
        super.onResume()
    }

    /*
    * 刷新本页面
    * */
    public fun refreshHomePage() {
        var webView: X5WebView? = null;
        webView = view?.findViewById<X5WebView>(R.id.webView);

        if (webView != null) {
            // bundleData is set on HomeActivity. When present, it is passed to homePageNeedRefresh
            // as a JavaScript string literal, with JSONObject.quote escaping quotes and line
            // breaks, e.g. ab"c becomes "ab\"c". It is then cleared so the same data is sent only
            // once. The cast assumes the fragment sits in HomeActivity.
            if ((context as HomeActivity).bundleData != "") {
                var js: String = "javascript:homePageNeedRefresh(" + JSONObject.quote((context as HomeActivity).bundleData) + ")";
                webView.evaluateJavascript(js, ValueCallback { s ->
                })
                (context as HomeActivity).bundleData = "";
            } else {
                var js: String = "javascript:homePageNeedRefresh()";
                webView.evaluateJavascript(js, ValueCallback { s ->
                })
            }
        }
    }

    public fun notifyNetworkChanged(state: Int) {
        var webView: X5WebView? = null;
        webView = view?.findViewById<X5WebView>(R.id.webView);

        if (webView != null) {
            // The page can register its own callback name under JS_NETWORK_CALLBACK; without one,
            // the default listenInternet is called. The state is passed as a quoted string, so
            // state 1 runs name("1").
            var callJsCallbackName: String = SpUtils.getString(PrefKeys.JS_NETWORK_CALLBACK);
            if (!StringUtils.isEmpty(callJsCallbackName)) {
                val js = callJsCallbackName + "(\"" + state + "\")";
                webView.evaluateJavascript(js, ValueCallback { s -> })
            } else {
                val js = "listenInternet(\"" + state + "\")";
                webView.evaluateJavascript(js, ValueCallback { s -> })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // This layout holds the webView, the ll_not_network panel with its tv_state image, and the
        // stb_retry button, all looked up by id later.
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // With a saved path, the URL is homeBaseUrlKey followed by the path, joined as is with no
        // separator added. Otherwise the full HOME_URL is loaded.
        var path = SpUtils.getString(PrefKeys.homePathKey);
        // requireView is valid here because onCreateView has already returned the layout.
        var webView: X5WebView = requireView().findViewById<X5WebView>(R.id.webView);

        if ((!TextUtils.isEmpty(path))) {
            webView.loadUrl(SpUtils.getString(PrefKeys.homeBaseUrlKey) + path);
        } else {
            webView.loadUrl(SpUtils.getString(PrefKeys.HOME_URL));
        }

        webView.setWebViewClient(object : WebViewClient() {

            override fun onPageFinished(webView: WebView?, s: String?) {
                super.onPageFinished(webView, s)


                // The panel is hidden at page end only when the network is back, so a load that
                // starts and finishes offline keeps it showing.
                if (NetworkUtils.isConnected()) {
                    //有网络才不展示无网络展示页
                    val ll_not_network = view?.findViewById<LinearLayout>(R.id.ll_not_network)
                    ll_not_network?.visibility = View.GONE

                }


            }

            override fun onPageStarted(
                webView: WebView?,
                s: String?,
                bitmap: Bitmap?
            ) {
                super.onPageStarted(webView, s, bitmap)


                // Checked at each load start: when offline, the panel is shown with the no-network
                // image; when online, it is left for onPageFinished.
                if (!NetworkUtils.isConnected()) {
                    val ll_not_network = requireView().findViewById<LinearLayout>(R.id.ll_not_network)
                    ll_not_network.visibility = View.VISIBLE


                    val tv_state = requireView().findViewById<TextView>(R.id.tv_state)
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.image_nonet,
                        0,
                        0
                    ) //无网络图片
                }


            }

            // Network-level load errors only tag the crash report scene; the panel is left to the
            // network checks.
            override fun onReceivedError(
                webView: WebView?,
                errorCode: Int,
                s: String?,
                s1: String?
            ) {

                super.onReceivedError(webView, errorCode, s, s1)

                //设置Bugly场景标签
                CrashReport.setUserSceneTag(getActivity(), 160484)
            }

            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {


                super.onReceivedHttpError(view, request, errorResponse)

                //设置Bugly场景标签
                CrashReport.setUserSceneTag(getActivity(), 160484)

                // Only a 404 changes the panel's image; its visibility stays as onPageStarted left
                // it.
                if (errorResponse!!.statusCode == 404) {
                    val tv_state = requireView().findViewById<TextView>(R.id.tv_state)
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        0,
                        R.drawable.image_404,
                        0,
                        0
                    )
                }
            }

            override fun onReceivedSslError(
                webView: WebView?,
                sslErrorHandler: SslErrorHandler?,
                sslError: SslError?
            ) {


                super.onReceivedSslError(webView, sslErrorHandler, sslError)

                //证书有误时不继续加载
                sslErrorHandler!!.cancel()
                //设置Bugly场景标签
                CrashReport.setUserSceneTag(getActivity(), 1234)

            }

        })
        //点击重试
        val stb_retry = requireView().findViewById<StateButton>(R.id.stb_retry)
        stb_retry.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Reloads whatever page the WebView holds now, not the start URL.
                webView.reload()
            }

        })

        //长按下载图片
        webView.setOnLongClickListener(object : View.OnLongClickListener {
            @SuppressLint("CheckResult")
            override fun onLongClick(view: View): Boolean {
                // Read at press time. The extra of this same result, the image URL, is used later
                // when the dialog is confirmed.
                val hitTestResult = webView.getHitTestResult()
                if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                    hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE
                ) {  //如果是图片类型或者是带有图片链接的类型

                    // requestEach emits one Permission result for the storage permission, possibly
                    // after the system prompt.
                    val rxPermissions = RxPermissions(getActivity()!!);

                    rxPermissions.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .subscribe(object : Consumer<Permission?> {
                            override fun accept(permission: Permission?) {

                                // If granted, a confirm dialog leads to the download. If denied
                                // but a rationale may still be shown, only a toast appears. If
                                // denied for good, the app's settings page opens, the only place
                                // left to grant it.
                                if (permission!!.granted) {

                                    val alertDialog = AlertDialog.Builder(getActivity())
                                    alertDialog.setTitle("提示")
                                    alertDialog.setMessage("保存图片到本地")
                                    alertDialog.setPositiveButton("确认",
                                        DialogInterface.OnClickListener { dialog, which ->
                                            // 获取图片的路径：


                                            val saveImgUrl = hitTestResult.getExtra()

                                            // The download runs on its own thread, away from the
                                            // main thread that handles the dialog click.
                                            val img: Thread = object : Thread() {
                                                override fun run() {
                                                    MediaSaver.downloadImage(saveImgUrl);
                                                }
                                            }
                                            img.start()
                                        })
                                    alertDialog.setNegativeButton("取消",
                                        DialogInterface.OnClickListener { dialog, which -> })
                                    alertDialog.create().show()

                                } else if (permission.shouldShowRequestPermissionRationale) {
                                    ToastUtils.show("拒绝权限申请")
                                } else {
                                    PermissionUtils.goToSettings(getActivity())
                                }

                            }
                        })

                    // Returning true consumes the long press on images; for anything else, false
                    // lets the WebView handle it as usual.
                    return true
                }
                return false
            }
        })



    }

    /*
    *  加载主页
    * */
    fun loadHomeUrl(homeURL: String) {

        var webView: X5WebView? = null
        webView = view?.findViewById<X5WebView>(R.id.webView)

        // Does nothing before the view exists or after it is destroyed. The address match is exact
        // string equality.
        if (webView != null) {

            // 同一地址才在页面内重载；新地址直接加载，重载脚本会作用于旧页面
            if (webView.url == homeURL) webView.loadUrl("javascript:window.location.reload( true )") else webView.loadUrl(homeURL)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
