/*
 * Builds the titled screen, fills its title text and bar visibility from the extras, then creates
 * a web view in code, adds it to fl_content and loads the page. Back steps through the page's
 * history before leaving, and the view is destroyed with the screen.
 */
package com.meltatec.CPC.activity

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.meltatec.CPC.R
import com.meltatec.CPC.view.CrowView
import com.meltatec.CPC.view.X5WebView

/**
 * Shows an agreement page (service agreement, privacy policy). Extras: "webUrl" the page,
 * "title" the title bar's text, "show" whether the title bar is shown.
 */
class WebviewAgreementActivity : AppCompatActivity() {

    private var webView: X5WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_titled)
        findViewById<CrowView>(R.id.iv_back).setOnItemSelectListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = intent.getStringExtra("title") ?: ""
        // A missing "show" extra reads as false, so the bar stays hidden unless the caller asks
        // for it.
        findViewById<View>(R.id.title_bar).visibility = if (intent.getBooleanExtra("show", false)) View.VISIBLE else View.GONE

        val web = X5WebView(this)
        webView = web
        findViewById<FrameLayout>(R.id.fl_content).addView(web)
        web.loadUrl(intent.getStringExtra("webUrl") ?: "")
    }

    override fun onBackPressed() {
        val web = webView
        if (web != null && web.canGoBack()) {
            web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The field is nullable, so this also runs if onCreate stopped before the view was made.
        webView?.destroy()
        super.onDestroy()
    }
}
