package com.meltatec.CPC.activity

import android.view.View
import android.widget.AdapterView
import app.bootstrap.WxShareUtils
import com.meltatec.CPC.R
import com.meltatec.CPC.view.X5WebView

/**
 * Item click of WebViewActivity's share dialog: the first item sends the link card to a WeChat
 * chat (link, or url when there is no link), the others hand the link to the system chooser.
 * Then, as in the WeChat share dialog, the page's callback gets "true" and the dialog closes.
 */
class ShareItemClickListener(
    private val activity: WebViewActivity,
    private val image: String?,
    private val title: String?,
    private val url: String?,
    private val link: String?,
    private val jsCallback: String?
) : AdapterView.OnItemClickListener {
    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val webView = activity.findViewById<X5WebView>(R.id.webView)
        // A null or empty link falls back to url.
        val shareUrl = if (link.isNullOrEmpty()) url else link
        when (position) {
            // Only position 0 goes to WeChat; every other item, including any added later, goes to
            // the system chooser.
            0 -> WxShareUtils.share(activity, "YOUR_WECHAT_APP_ID", image, title, null, shareUrl, null, null)
            else -> WebShare.systemShare(activity, title, null, shareUrl, null, webView)
        }
        // "true" is sent as soon as the share is started, whatever its outcome.
        webView.evaluateJavascript("$jsCallback(\"true\")", NoOpValueCallback)
        // Valid only while the activity holds a share dialog; a null dialog throws here.
        activity.getShareDialog()!!.dismiss()
    }
}
