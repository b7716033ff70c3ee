/*
 * Hosts a web view that shows the message page and passes app events into its scripts.
 * onActivityCreated installs the web client, the retry button and the long-press handler, and sets
 * pageLoaded; setUserVisibleHint then loads the URL saved in preferences once, when the fragment
 * is visible, and clears the flag. The web client shows or hides a no-network panel, changes its
 * icon, and tags crash reports when a load fails. Long-pressing an image asks for storage
 * permission, confirms in a dialog and saves the image on a new thread. Other code pushes network
 * status, refresh data and raw scripts into the page through the public methods; loadMessageUrl,
 * notifyNetworkChanged and refreshHomePage do nothing while the view is absent.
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
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.tbruyelle.rxpermissions2.RxPermissions
import com.tbruyelle.rxpermissions2.Permission
import app.api.ApiClient
import app.bootstrap.MediaSaver
import app.bootstrap.PermissionUtils
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class MessageFragment : Fragment() {

    /**
     * Set when the activity is created and cleared by setUserVisibleHint after its first visible
     * pass, so the saved URL is loaded at most once for each onActivityCreated.
     */
    private var pageLoaded = false


    fun newInstance(context: AppCompatActivity): MessageFragment {
        return MessageFragment()
    }

    /**
     * 切换请求资讯攻略链接
     * */
    fun loadMessageUrl(messageURL: String) {
        if (view?.findViewById<X5WebView>(R.id.webView) != null) {
            // The page reloads itself through its own script only when the address is the one
            // shown; a new address is loaded, as the script would run in the old page.
            if (requireView().findViewById<X5WebView>(R.id.webView).url == messageURL) requireView().findViewById<X5WebView>(R.id.webView).loadUrl("javascript:window.location.reload( true )")
            else requireView().findViewById<X5WebView>(R.id.webView).loadUrl(messageURL)
        }
    }

    /**
     * 通知前端网络状态改变
     */
    fun notifyNetworkChanged(networkStatus: Int) {
        if (view?.findViewById<X5WebView>(R.id.webView) != null) {
            // Holds the name of a page function for network changes; when it is empty, the page's
            // listenInternet is called instead. The status goes in as a quoted string, so status 1
            // with name f runs f("1").
            var jsName = SpUtils.getString(PrefKeys.JS_NETWORK_CALLBACK)
            if (!StringUtils.isEmpty(jsName))
                requireView().findViewById<X5WebView>(R.id.webView).evaluateJavascript("$jsName(\"$networkStatus\")", CustomNetworkCallback)
            else
                requireView().findViewById<X5WebView>(R.id.webView).evaluateJavascript("listenInternet(\"$networkStatus\")", DefaultNetworkCallback)

        }
    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Arms the one-time load that setUserVisibleHint performs, either through the call at the
        // end of this method or on a later visibility hint.
        pageLoaded = true
        requireView().findViewById<X5WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The panel is hidden only if the device is online when loading finishes; if it is
                // offline, the panel stays as onPageStarted left it.
                if (NetworkUtils.isConnected()) this@MessageFragment.view?.findViewById<LinearLayout>(R.id.ll_not_network)?.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each load that starts while offline shows the panel with the no-network icon.
                if (!NetworkUtils.isConnected()) {
                    requireView().findViewById<LinearLayout>(R.id.ll_not_network).visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tv_state).setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_nonet, 0, 0)
                }
            }

            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                // All three error callbacks set the same scene tag on the crash reporter, and none
                // of them changes the panel.
                CrashReport.setUserSceneTag(getActivity(), 160484)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errResponse)
                CrashReport.setUserSceneTag(getActivity(), 160484)
                // Only a 404 changes the panel icon, to the not-found image; other HTTP errors
                // leave the icon and the panel visibility as they were.
                if (errResponse!!.statusCode == 404)
                    requireView().findViewById<TextView>(R.id.tv_state).setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_404, 0, 0)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                // Cancelling refuses the certificate, so a page with an SSL error is not shown.
                handler!!.cancel()
                CrashReport.setUserSceneTag(getActivity(), 160484)
            }
        }
        requireView().findViewById<StateButton>(R.id.stb_retry).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requireView().findViewById<X5WebView>(R.id.webView).reload()
            }
        })

        requireView().findViewById<X5WebView>(R.id.webView).setOnLongClickListener(object : View.OnLongClickListener {
            @SuppressLint("CheckResult")
            override fun onLongClick(v: View?): Boolean {
                // The hit test describes the element under the last touch; for the two image types
                // checked next, its extra holds the image URL.
                val hitTestResult = requireView().findViewById<X5WebView>(R.id.webView).hitTestResult
                // 如果是图片类型或者是带有图片链接的类型
                if ((hitTestResult.type == WebView.HitTestResult.IMAGE_TYPE
                                || hitTestResult.type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                    val rxPermission = RxPermissions(activity!!)
                    // One result arrives for the single permission. If granted, a dialog is shown.
                    // If denied while a rationale may still be shown, a toast appears. If denied
                    // for good, the settings page opens.
                    rxPermission.requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe({ permission: Permission ->
                        if (permission.granted) {
                            val builder = AlertDialog.Builder(activity)
                            builder.setTitle("提示")
                            builder.setMessage("保存图片到本地")
                            builder.setPositiveButton("确认", object : DialogInterface.OnClickListener {
                                override fun onClick(dialog: DialogInterface?, which: Int) {
                                    val url = hitTestResult.extra
                                    // The link is read from the hit test taken at long-press time.
                                    // Saving runs on a new thread so downloadImage never runs on the
                                    // UI thread.
                                    val thread = Thread(SaveImageRunnable(Ref.ObjectRef<String>().apply { element = url }))
                                    thread.start()
                                }
                            })
                            builder.setNegativeButton("取消", CancelDialogListener)
                            builder.create().show()
                        } else {
                            // This is false once the user has chosen not to be asked again, so app
                            // settings are then the only place to grant the permission.
                            if (permission.shouldShowRequestPermissionRationale) {
                                ToastUtils.show("拒绝权限申请")
                            } else {
                                PermissionUtils.goToSettings(activity)
                            }
                        }
                    })
                    // Returning true consumes the long press on an image; returning false for
                    // other elements leaves the press to normal handling.
                    return true
                }
                return false
            }
        })
        // Already the visible page when created (its hint came before this point): load now.
        if (userVisibleHint) setUserVisibleHint(true)
    }

    /**
     * Keeps the URL in a holder and reads it only when run, on the thread started from the dialog.
     */
    class SaveImageRunnable(val urlRef: Ref.ObjectRef<String>) : Runnable {
        override fun run() {
            MediaSaver.downloadImage(urlRef.element)
        }
    }

    /**
     * Does nothing on purpose; an AlertDialog closes itself after a button press.
     */
    object CancelDialogListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_message, container, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }


    override fun onResume() {
        super.onResume()
        // passParamPending works as a one-shot flag here. Only the value 1 triggers passPramToLastView,
        // and resetting it to 0 keeps later resumes from repeating the call.
        if (ApiClient.passParamPending == 1) {
            // The page's return value is ignored by PassParamCallback, and the flag is reset
            // whether or not the script succeeds.
            requireView().findViewById<X5WebView>(R.id.webView).evaluateJavascript("passPramToLastView()", PassParamCallback)
            ApiClient.passParamPending = 0
        }
    }

    /**
     * This callback and the ones below ignore the script result; they exist only to satisfy
     * evaluateJavascript.
     */
    object PassParamCallback : ValueCallback<String> {
        override fun onReceiveValue(s: String?) {
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // 视图创建后首次可见时加载消息链接
        if (pageLoaded && this.userVisibleHint) {
            // If the saved URL is empty, nothing loads, yet the flag is still cleared below, so a
            // URL saved later is not picked up by later visibility changes.
            if (SpUtils.getString(PrefKeys.MESSAGE_URL) != "") {
                requireView().findViewById<X5WebView>(R.id.webView).loadUrl(SpUtils.getString(PrefKeys.MESSAGE_URL))
            }
            pageLoaded = false
        }
    }


    object RunJsCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
        }
    }
    fun runJs(js: String) {
        // Has no view check, so requireView throws if this runs before the view is created or
        // after it is destroyed.
        requireView().findViewById<X5WebView>(R.id.webView).evaluateJavascript(js, RunJsCallback)
    }

    /**
     * 调用前端js代码：刷新homePage页面
     */
    fun refreshHomePage() {
        if (view?.findViewById<X5WebView>(R.id.webView) != null) {
            // The cast requires the host to be HomeActivity. JSONObject.quote turns bundleData
            // into an escaped JavaScript string literal, so a"b is passed as "a\"b". The data is
            // then cleared, so the next refresh calls homePageNeedRefresh with no argument.
            if ((context as HomeActivity).bundleData != "") {
                requireView().findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:homePageNeedRefresh(${JSONObject.quote((context as HomeActivity).bundleData)})", HomeRefreshCallback)
                (context as HomeActivity).bundleData = ""
            } else
                requireView().findViewById<X5WebView>(R.id.webView).evaluateJavascript("javascript:homePageNeedRefresh()", HomeRefreshDefaultCallback)
        }

    }

    object HomeRefreshCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
        }
    }

    object HomeRefreshDefaultCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
        }
    }


    object CustomNetworkCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
        }
    }

    object DefaultNetworkCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
