package com.meltatec.CPC.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.meltatec.CPC.R
import com.meltatec.CPC.jswebview.NativeApis
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * The app's web view: X5 with the settings the H5 pages need, the native bridge (NativeApis) and
 * a default client pair that keeps links inside the view and copies the page title to tvTitle.
 * Screens that set their own WebViewClient/WebChromeClient replace these defaults.
 */
class X5WebView : WebView {

    /** Marker for the screens hosting a web view; the pages reach them through NativeApis. */
    interface CallBack

    private var tvTitle: TextView? = null
    private var callBack: CallBack? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun init() {
        val webSettings = settings
        webSettings.javaScriptEnabled = true
        webSettings.javaScriptCanOpenWindowsAutomatically = true
        webSettings.domStorageEnabled = true
        webSettings.databaseEnabled = true
        webSettings.allowFileAccess = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(false)
        // A screen that sets its own client loses both defaults: in-view link loading and the
        // title copy.
        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                view.loadUrl(url)
                // Every link is loaded by this same view, and true tells X5 the load is already
                // handled.
                return true
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // With no title view set the title is dropped.
                tvTitle?.text = title
            }
        }
        // Pages reach the bridge as window.android; NativeApis is given this view.
        addJavascriptInterface(NativeApis(this), JS_BRIDGE_NAME)
    }

    fun setTvTitle(tvTitle: TextView?) {
        this.tvTitle = tvTitle
    }

    fun setCallBack(callBack: CallBack?) {
        this.callBack = callBack
    }

    /**
     * Shows or hides the screen's offline panel (ll_not_network), the nearest one above this view.
     */
    fun showNoNetwork(show: Boolean) {
        var parent = this.parent
        // Each parent's whole subtree is searched, going upward, so the nearest panel wins; if
        // none is found nothing changes.
        while (parent is ViewGroup) {
            val panel = parent.findViewById<View>(R.id.ll_not_network)
            if (panel != null) {
                panel.visibility = if (show) View.VISIBLE else View.GONE
                return
            }
            parent = parent.parent
        }
    }

    companion object {
        /** Name under which the pages call NativeApis.postMessage. */
        const val JS_BRIDGE_NAME = "android"
    }
}
