/*
 * Reacts to X5 WebView events for WebViewActivity. Page start and finish set the title and the
 * back button, load and HTTP errors show the no-network layout or a 404 image and set a crash
 * report scene tag, and SSL errors cancel the load. Clicked links are routed so that tel: opens
 * the dialer, while Alipay or WeChat schemes raise a confirm dialog whose Open button is handled
 * by OpenExternalAppClickListener.
 */
package com.meltatec.CPC.activity

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.meltatec.CPC.R
import com.meltatec.CPC.view.X5WebView
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.smtt.export.external.interfaces.SslError
import com.tencent.smtt.export.external.interfaces.SslErrorHandler
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

import app.bootstrap.AppInfo

import java.util.Locale

class ActivityWebViewClient(private val activity: WebViewActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Index 0 in the back/forward history means there is no earlier page, so back is always
        // hidden there. Deeper pages show it only when the activity's needExitBtn is 1, and any
        // other value hides it.
        val mWebBackForwardList = activity.findViewById<X5WebView>(R.id.webView).copyBackForwardList()
        if (mWebBackForwardList.currentIndex == 0) {//第一页
            activity.findViewById<TextView>(R.id.btn_back).visibility = View.GONE
        } else {//不为第一页
            if (activity.needExitBtn == 1) {
                activity.findViewById<TextView>(R.id.btn_back).visibility = View.VISIBLE
            } else {
                activity.findViewById<TextView>(R.id.btn_back).visibility = View.GONE
            }

        }
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // An empty title leaves the current title text as it is rather than blanking it.
        if (activity.getPageTitle() != "") {
            activity.findViewById<TextView>(R.id.tv_title).text = activity.getPageTitle()
        }
    }

    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        // Only these four error codes reveal the no-network layout, and other codes leave it as it
        // was. The scene tag is set for every code.
        if (errorCode == -2 || errorCode == -6 || errorCode == -8 || errorCode == -1) {
            val linearLayout = activity.findViewById<LinearLayout>(R.id.ll_not_network)
            linearLayout.visibility = View.VISIBLE
        }
        CrashReport.setUserSceneTag(activity, 160484) //上报后的Crash宏ID
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        CrashReport.setUserSceneTag(activity, 160484) //上报后的Crash宏ID
        // A 404 only swaps the top drawable of the status text; the layout holding it is not made
        // visible here.
        if (errorResponse!!.statusCode == 404) {
            val textView = activity.findViewById<TextView>(R.id.tv_state)
            textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_404, 0, 0)
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        super.onReceivedSslError(view, handler, error)
        CrashReport.setUserSceneTag(activity, 160484) //上报后的Crash宏ID
        // Cancelling the handler stops the load instead of proceeding past the certificate error.
        handler!!.cancel()
    }

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        val url = request.url.toString()
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        val uri = request!!.url
        // This check runs on the raw URL before lowercasing, so only a lowercase tel: prefix
        // matches. Returning true keeps the WebView from loading the link itself.
        if (uri.toString().startsWith("tel:")) {
            activity.startActivity(Intent(Intent.ACTION_DIAL).setData(uri));
            return true
        }
        // The original uri, not this lowercased copy, is what gets launched later.
        val url = uri.toString().lowercase(Locale.getDefault())
        if (url.startsWith("alipays:") || url.startsWith("alipay")
            || url.startsWith("weixin")
        ) {
            val appName: String = "\"" + AppInfo.getAppName() + "\""
            var appNameExt: String? = null
            // Picks the download page to offer if the target app is missing, plus the quoted app
            // name for the messages. The else arm is reached by a weixin prefix without a colon
            // and leaves both unset.
            val fallUri: Uri? = when {
                url.startsWith("alipays:") || url.startsWith("alipay") -> {
                    appNameExt =
                        "\"" + activity.resources.getString(R.string.string_alipay) + "\""
                    Uri.parse("https://d.alipay.com")
                }
                url.startsWith("weixin:") -> {
                    appNameExt =
                        "\"" + activity.resources.getString(R.string.string_wechat) + "\""
                    Uri.parse("https://sj.qq.com/myapp/detail.htm?apkName=com.tencent.mm&info=E04FD3DEDFCE4F1893377017DF5E0921")
                }
                else -> {
                    null
                }
            }
            val builder = AlertDialog.Builder(activity)
            // The message reads as this app's quoted name, then the want-to-open text, then the
            // quoted target app name.
            builder.setMessage(appName + activity.resources.getString(R.string.string_want_to_open) + appNameExt)
            builder.setCancelable(false)
            builder.setPositiveButton(activity.resources.getString(R.string.string_open),
                OpenExternalAppClickListener(
                    activity,
                    uri, appNameExt, fallUri
                )
            )
            builder.setNegativeButton(R.string.face_cancel, null)
            builder.create().show()
            // Returning true means the custom scheme is never passed to the WebView, whichever
            // button is picked.
            return true
        }
        return super.shouldOverrideUrlLoading(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        // This older overload does not accept a null URL and throws instead of deferring to the
        // default handling.
        if (url == null) {
            throw  NullPointerException()
        }
        if (url.startsWith("tel:")) {
            activity.startActivity(Intent(Intent.ACTION_DIAL).setData(Uri.parse(url)))
            return true
        } else {
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

}
