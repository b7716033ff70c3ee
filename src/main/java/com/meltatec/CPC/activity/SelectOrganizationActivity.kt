/*
 * Hosts an embedded web page whose address arrives in the "webUrl" extra, and routes the text
 * returned by a scan (request code 1) to QR login, a JavaScript function on the page, a web screen
 * or a server lookup. initListeners wires everything: the title view is handed to the web view,
 * each page start toggles a no-network panel, an HTTP 404 swaps the state image, and each page
 * finish copies the page title into the title view. The on-screen back control walks web history
 * before leaving for LoginActivity, while the hardware back key always leaves.
 */
package com.meltatec.CPC.activity

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.meltatec.CPC.base.BaseObserver
import app.api.ApiClient
import app.api.RxSchedulers
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.bootstrap.StringUtils
import app.bootstrap.ToastUtils
import com.meltatec.CPC.utlis.NetworkUtils
import com.meltatec.CPC.view.CrowView
import com.meltatec.CPC.view.X5WebView
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.activity_select_organization.*
import org.json.JSONObject

class SelectOrganizationActivity : BaseActivity(), X5WebView.CallBack {


    override fun getLayoutId(): Int {
        return R.layout.activity_select_organization
    }

    override fun initData() {

    }

    override fun initListeners() {
        // Registers this activity as the web view's X5WebView.CallBack and hands it the title
        // view, which is then made visible.
        webView.setCallBack(this)
        webView.setTvTitle(tv_title)
        tv_title.visibility = View.VISIBLE
        // The extras bundle must exist and carry "webUrl"; if the bundle is missing, the !! throws
        // before anything loads. The address goes through formatSQURL before loading.
        currentUrl = StringUtils.formatSQURL(intent.extras!!.getString("webUrl"))
        webView.loadUrl(currentUrl)
        // Unlike the hardware back key, this control goes back through web history first and opens
        // LoginActivity only when there is no page to return to.
        iv_back.setOnItemSelectListener(object : CrowView.OnItemSelectListener {
            override fun onItemSelect() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    ActivityJumpUtils.startActivity(this@SelectOrganizationActivity, LoginActivity::class.java)
                }
            }
        })
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(webView: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                // Connectivity is checked only at each page start, so the no-network panel keeps
                // its state until the next load or a retry.
                if (NetworkUtils.isConnected()) {
                    ll_not_network.visibility = View.GONE
                } else {
                    ll_not_network.visibility = View.VISIBLE
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_nonet, 0, 0)
                }
            }

            override fun onReceivedError(webView: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                super.onReceivedError(webView, errorCode, description, failingUrl)
                println("errorCode = $errorCode")
            }

            override fun onReceivedHttpError(webView: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(webView, request, errorResponse)
                // Only a 404 changes the state image; other status codes leave it as it is. A null
                // response throws at the !!.
                if (errorResponse!!.statusCode == 404) {
                    tv_state.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.image_404, 0, 0)
                }
            }

            override fun onPageFinished(webView: WebView?, url: String?) {
                super.onPageFinished(webView, url)
                // Titles that contain the page URL or start with "http" are treated as
                // placeholders and skipped, so the title view keeps its previous text.
                if (webView!!.title.contains(webView.url) || webView.title.startsWith("http")) {

                } else {
                    tv_title.text = webView.title
                }
            }
        }
        // Reloading runs onPageStarted again, which re-checks the network and updates the panel.
        stb_retry.setOnClickListener { webView.reload() }
    }

    /**
     * Address first loaded into the web view, set in initListeners.
     */
    private var currentUrl: String = ""


    /**
     * The scanned text is tested against the rules in a fixed order, and the first match wins. For
     * example, a URL containing both "loginType=" and "joinOrg" goes to QRLoginActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 1) {
            if (data != null) {
                val qrWebUrl = data.getStringExtra("result")
                val webBundle = Bundle()
                // The "result" extra is required; a null value throws at the !!.
                if (qrWebUrl!!.contains("loginType=")) {
                    val intent = Intent(this@SelectOrganizationActivity, QRLoginActivity::class.java)
                    intent.putExtra(PrefKeys.QR_LOGIN_CODE, qrWebUrl)
                    startActivity(intent)
                } else if (qrWebUrl.contains("joinOrgInfo") || qrWebUrl.contains("joinOrg")) {
                    // JSONObject.quote turns the scanned text into a quoted, escaped JavaScript
                    // string literal, so its characters stay inside the single argument of
                    // QRJoinOrg.
                    val evaluate = "QRJoinOrg(" + JSONObject.quote(qrWebUrl) + ")"
                    webView.evaluateJavascript(evaluate, LogValueCallback)
                } else if (StringUtils.isWebUrl(qrWebUrl)) {
                    // The stored URL_PARAMS string is appended after a "?", or after a "&" when the
                    // scanned URL already has a query string.
                    webBundle.putString("webUrl", qrWebUrl + (if (qrWebUrl.contains("?")) "&" else "?") + SpUtils.getString(PrefKeys.URL_PARAMS))
                    // openedByScan is set to 1 before every WebViewActivity launch that starts
                    // from a scan, both here and in the two branches below.
                    ApiClient.openedByScan = 1
                    ActivityJumpUtils.startActivity(this@SelectOrganizationActivity, WebViewActivity::class.java, webBundle)
                } else if (StringUtils.isOrgCode(qrWebUrl)) {
                    // Text accepted by isOrgCode is sent to getOrgId together with the stored
                    // ORG_ID. The reply is either a ticket-machine string or an address to open.
                    ApiClient.getInstance().apiService.getOrgId(SpUtils.getString(PrefKeys.ORG_ID), qrWebUrl)
                            .compose(RxSchedulers.transformer(this@SelectOrganizationActivity))
                            .subscribe(object : BaseObserver<String>(compositeDisposable) {
                                override fun handleResult(data: String) {
                                    // Ticket machine response: mpmsell#<code>#<message>
                                    if (!StringUtils.isEmpty(data) && data.startsWith("mpmsell")) {
                                        val stringList = data.split("#")
                                        // The reply needs at least three '#' fields for the index
                                        // reads to succeed. For example, "mpmsell#200#ok" calls
                                        // ticketMachineFun with the whole reply, while
                                        // "mpmsell#500#busy" shows "busy" in a dialog that cannot
                                        // be cancelled.
                                        if (stringList[1] == "200") {
                                            webView.evaluateJavascript("ticketMachineFun(" + JSONObject.quote(data) + ")") {
                                                val callbackString = {}
                                            }
                                        } else {
                                            AlertDialog.Builder(this@SelectOrganizationActivity)
                                                    .setTitle(R.string.warm_prompt)
                                                    .setMessage(stringList[2].toString())
                                                    .setPositiveButton(R.string.iknow, null)
                                                    .setCancelable(false)
                                                    .create()
                                                    .show()
                                        }
                                    } else {
                                        // Any other reply is treated as an address and gets the
                                        // same URL_PARAMS suffix as a scanned web URL.
                                        webBundle.putString("webUrl", data + (if (data.contains("?")) "&" else "?") + SpUtils.getString(PrefKeys.URL_PARAMS))
                                        ApiClient.openedByScan = 1
                                        ActivityJumpUtils.startActivity(this@SelectOrganizationActivity, WebViewActivity::class.java, webBundle)
                                    }
                                }

                                // Every failure path ends in the same REQUEST_FAILED toast, except
                                // a null error message, which shows nothing.
                                override fun handleErrorMessage(errorMessage: String?) {
                                    if (errorMessage != null) {
                                        ToastUtils.show(PrefKeys.REQUEST_FAILED)
                                    }
                                }

                                override fun showError(reason: BaseObserver.ExceptionReason) {
                                    ToastUtils.show(PrefKeys.REQUEST_FAILED)
                                }

                                override fun onError(e: Throwable) {
                                    ToastUtils.show(PrefKeys.REQUEST_FAILED)
                                }
                            })
                } else {
                    // Text that matches none of the rules is still opened in WebViewActivity after
                    // passing through formatSQURL.
                    webBundle.putString("webUrl", StringUtils.formatSQURL(qrWebUrl))
                    ApiClient.openedByScan = 1
                    ActivityJumpUtils.startActivity(this@SelectOrganizationActivity, WebViewActivity::class.java, webBundle)
                }
            }
        }
    }


    /**
     * The hardware back key never goes back through web history. It opens LoginActivity and
     * returns true, so the event goes no further.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityJumpUtils.startActivity(this, LoginActivity::class.java)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }


    /**
     * Callback for the QRJoinOrg call; it logs and ignores the value the script returns.
     */
    object LogValueCallback : ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            Log.e("222", "callbackString")
        }
    }

}
