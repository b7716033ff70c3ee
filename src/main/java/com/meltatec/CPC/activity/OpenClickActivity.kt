/*
 * Handles a tap on a push notification: it reads the message JSON from the intent's data URI or,
 * failing that, the "JMessageExtra" extra, shows its fields in a bare TextView, and reports the
 * open to JPush. It then chooses the next screen: an n_extras link on the same host as
 * ApiClient.BASE_URL opens in WebViewActivity with the stored token and user id appended;
 * otherwise NoLayoutActivity or HomeActivity starts, depending on whether a task of this app is
 * running. The activity finishes itself only after a message parses.
 */
package com.meltatec.CPC.activity

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import app.api.ApiClient
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils

import cn.jpush.android.api.JPushInterface

import org.json.JSONException
import org.json.JSONObject


class OpenClickActivity : AppCompatActivity() {

    private val tag = "OpenClickActivity"

    private val msgIdKey = "msg_id"
    private val romTypeKey = "rom_type"
    private val titleKey = "n_title"
    private val contentKey = "n_content"
    private val extrasKey = "n_extras"

    /**
     * Built in onCreate before handleNotificationIntent runs, which relies on it being set when it
     * writes the summary.
     */
    private var textView: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        textView = TextView(this)
        setContentView(textView)
        this.handleNotificationIntent()
    }

    /**
     * Returns true if any of up to 50 running tasks has this package as its base or top activity;
     * callers use it to decide whether a home screen must be put under the next screen.
     */
    private fun isAppInForeground(context: Context): Boolean {
        val mActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = mActivityManager.getRunningTasks(50)
        for (task in tasks) {
            if (task.baseActivity.packageName == context.packageName
                    || task.topActivity.packageName == context.packageName) return true
        }
        return false
    }

    /**
     * 处理用户点击后打开的 Intent
     */
    private fun handleNotificationIntent() {

        Log.d(tag, "用户点击打开了通知")
        var message: String? = null
        // The data URI wins; the extras are read only when it is absent or gives an empty string.
        if (intent.data != null)
            message = intent.data.toString()

        if (TextUtils.isEmpty(message))
            if (intent.extras != null)
                message = intent.extras!!.getString("JMessageExtra")
        Log.w(tag, "msg content is " + message)

        // With no message there is nothing to show or report, so the activity stays open with an
        // empty TextView.
        if (TextUtils.isEmpty(message))
            return

        try {

            val json = JSONObject(message)
            val msgId = json.optString(msgIdKey)
            // optInt gives 0 when rom_type is missing, which getPlatformName maps to "jpush".
            val platform = json.optInt(romTypeKey).toByte()
            val title = json.optString(titleKey)
            val content = json.optString(contentKey)
            val extras = json.optString(extrasKey)

            val msg = StringBuilder()
                    .append("msgId:").append(msgId).append("\n")
                    .append("title:").append(title).append("\n")
                    .append("content:").append(content).append("\n")
                    .append("extras:").append(extras).append("\n")
                    .append("platform:").append(getPlatformName(platform))
            textView!!.text = msg.toString()
            JPushInterface.reportNotificationOpened(this, msgId, platform)

            // the stored token and user id go only to a link on the app's own server
            if (extras.startsWith("http") && Uri.parse(extras).host.equals(Uri.parse(ApiClient.BASE_URL).host, true)) {
                val webIntent = Intent(this, WebViewActivity::class.java)
                webIntent.putExtra("webUrl", StringBuilder(extras)
                        .append("&access_token=").append(SpUtils.getString(PrefKeys.ACCESS_TOKEN))
                        .append("&user_id=").append(SpUtils.getString(PrefKeys.USER_ID))
                        .append("&closeWb=1")
                        .append("&hideHeader=1")
                        .toString())

                if (isAppInForeground(this)) {
                    webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(webIntent)
                } else {
                    // 选择回退的返回页 为首页
                    val homeIntent = Intent(this, HomeActivity::class.java)
                    homeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Both are started together so the web page is on top and back leads to
                    // HomeActivity.
                    startActivities(arrayOf(homeIntent, webIntent))
                }
            } else if (isAppInForeground(this)) {
                val noIntent = Intent(this, NoLayoutActivity::class.java)
                noIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(noIntent)
            } else {
                val htmlIntent = Intent(this, HomeActivity::class.java)
                htmlIntent.flags = Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or Intent.FLAG_ACTIVITY_NEW_TASK
                // Reached when the link check fails and no task of this app is running; the reset
                // flag applies if an existing task of the app is brought to the front.
                startActivities(arrayOf(htmlIntent))
            }

            finish()
        } catch (e: JSONException) {
            Log.w(tag, "parse notification error")
        }

    }

    /**
     * 根据推送平台的代码，返回平台名称
     *
     * @param platform 平台标识符
     * @return 平台名称
     */
    private fun getPlatformName(platform: Byte): String {

        val platformName: String
        // For example 5 gives "vivo", and any code not listed, such as 6, gives "jpush".
        when (platform.toInt()) {
            1 -> platformName = "xiaomi"
            2 -> platformName = "huawei"
            3 -> platformName = "meizu"
            4 -> platformName = "oppo"
            5 -> platformName = "vivo"
            8 -> platformName = "fcm"
            else -> platformName = "jpush"
        }
        return platformName
    }

}
