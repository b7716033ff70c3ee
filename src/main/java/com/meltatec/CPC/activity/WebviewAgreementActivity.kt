package com.meltatec.CPC.activity

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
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
        val density = resources.displayMetrics.density
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL

        val header = LinearLayout(this)
        header.gravity = Gravity.CENTER_VERTICAL
        val back = CrowView(this)
        back.setOnItemSelectListener { finish() }
        header.addView(back)
        val title = TextView(this)
        title.text = intent.getStringExtra("title") ?: ""
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        header.addView(title)
        header.visibility = if (intent.getBooleanExtra("show", false)) View.VISIBLE else View.GONE
        root.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, (48 * density).toInt())

        val web = X5WebView(this)
        webView = web
        root.addView(web, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        setContentView(root)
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
        webView?.destroy()
        super.onDestroy()
    }
}
