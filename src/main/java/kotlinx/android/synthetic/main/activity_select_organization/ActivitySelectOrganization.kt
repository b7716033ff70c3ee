/*
 * Each property finds a view of activity_select_organization by id on every read; !! throws
 * NullPointerException when it is absent.
 */
package kotlinx.android.synthetic.main.activity_select_organization

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import com.meltatec.CPC.R
import com.meltatec.CPC.view.CrowView
import com.meltatec.CPC.view.StateButton
import com.meltatec.CPC.view.X5WebView

// Views of layout activity_select_organization, found by id as the Kotlin Android Extensions plugin did.
val Activity.webView: X5WebView get() = findViewById<X5WebView>(R.id.webView)!!
val Activity.tv_title: TextView get() = findViewById<TextView>(R.id.tv_title)!!
/**
 * Here iv_back is cast to CrowView, while the reset-password package types the same id as
 * ImageView, so only this package's property fits this layout.
 */
val Activity.iv_back: CrowView get() = findViewById<CrowView>(R.id.iv_back)!!
val Activity.ll_not_network: LinearLayout get() = findViewById<LinearLayout>(R.id.ll_not_network)!!
val Activity.tv_state: TextView get() = findViewById<TextView>(R.id.tv_state)!!
val Activity.stb_retry: StateButton get() = findViewById<StateButton>(R.id.stb_retry)!!
