/*
 * Handles JPush broadcasts by action. Registration and custom messages are only logged. A received
 * notification raises an in-memory unread count that drives the launcher badge, and its title is
 * posted on EventBus. An opened notification lowers the count and routes the user either to a web
 * page named in the message payload or into the app. The count lives in the companion object, so
 * every receiver instance shares it and it restarts at 0 with the process. isAppInForeground
 * decides whether HomeActivity must be launched beneath the target.
 */
package com.meltatec.CPC.service

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.helper.Logger
import com.meltatec.CPC.activity.HomeActivity
import com.meltatec.CPC.activity.NoLayoutActivity
import com.meltatec.CPC.activity.WebViewActivity
import com.meltatec.CPC.model.MessageModel
import app.api.ApiClient
import app.bootstrap.BadgeHelper
import app.bootstrap.GsonUtils
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import org.greenrobot.eventbus.EventBus

class MyReceiver : BroadcastReceiver() {

    private val tag: String? = "MyReceiver"


    companion object {
        var notificationCount = 0
    }
    @SuppressLint("DefaultLocale")
    override fun onReceive(context: Context, intent: Intent) {
        val bundle = intent.extras
        Logger.d(tag, "onReceive - " + intent.action + ", extras: ")

        if (JPushInterface.ACTION_REGISTRATION_ID == intent.action) {
            Logger.d(tag, "JPush 用户注册成功")
        } else if (JPushInterface.ACTION_MESSAGE_RECEIVED == intent.action) {
            Logger.d(tag, "接受到推送下来的自定义消息")
        } else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED == intent.action) {
            Logger.d(tag, "接受到推送下来的通知")
            logNotificationExtras(context, bundle!!)
            notificationCount = notificationCount + 1
            BadgeHelper.updateBadge(notificationCount, context)
            // Only a non-null title is posted, as a plain String event, so it reaches EventBus
            // subscribers of String.
            bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE")?.let { EventBus.getDefault().post(it) }

        } else if (JPushInterface.ACTION_NOTIFICATION_OPENED == intent.action) {
            // Clamped so that opening a notification whose arrival was not counted, for example
            // after the count restarted, leaves 0 rather than -1.
            notificationCount = maxOf(notificationCount - 1, 0)
            BadgeHelper.updateBadge(notificationCount, context)
            Logger.d(tag, "用户点击打开了通知")
            var messageModel: MessageModel? = null
            // On the brands matched here, the payload is read from the intent data URI string when
            // present. Otherwise, and on every other brand, it is read from the JPush extra string
            // in the bundle.
            if (Build.BRAND.toLowerCase().equals("huawei") || Build.BRAND.toLowerCase().equals("honor")) {
                if (intent.data != null && intent.data.toString() != "") {
                    messageModel = GsonUtils.fromJson(intent.data.toString(), MessageModel::class.java)
                } else {
                    messageModel = GsonUtils.fromJson(bundle!!.getString("cn.jpush.android.EXTRA"), MessageModel::class.java)

                }
            } else {
                messageModel = GsonUtils.fromJson(bundle!!.getString("cn.jpush.android.EXTRA"), MessageModel::class.java)

            }
            // Only links starting with http open the web page; a null model, an empty link or any
            // other scheme falls through to the plain launch branch.
            if (messageModel != null && !TextUtils.isEmpty(messageModel.click2url) && messageModel.click2url.startsWith("http")) {
                val webIntent = Intent(context, WebViewActivity::class.java)
                // the access token and user id are added only to links of the app's own server
                webIntent.putExtra(
                    "webUrl", StringBuilder().append(messageModel.click2url).append(
                        if (Uri.parse(messageModel.click2url).host.equals(Uri.parse(ApiClient.BASE_URL).host, true)) "&access_token=" + SpUtils.getString(
                            PrefKeys.ACCESS_TOKEN
                        ) + "&user_id=" + SpUtils.getString(PrefKeys.USER_ID) else ""
                    ).append("&closeWb=1").append("&hideHeader=1")
                        .toString()
                )
                if (isAppInForeground(context)) {
                    webIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(webIntent)
                } else {
                    val launchIntent = Intent(context, HomeActivity::class.java)
                    launchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // When the app is not in front, HomeActivity is started first, so the web page
                    // opens on top of it and back leads into the app.
                    context.startActivities(arrayOf(launchIntent, webIntent))
                }

            } else {
                if (isAppInForeground(context)) {
                    val noLayoutIntent = Intent(context, NoLayoutActivity::class.java)
                    noLayoutIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(noLayoutIntent)
                } else {
                    val launchIntent = Intent(context, HomeActivity::class.java)
                    launchIntent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    context.startActivities(arrayOf(launchIntent))
                }

            }
        } else {
            Logger.d(tag, "Unhandled intent - " + intent.action)
        }
    }


    private fun logNotificationExtras(context: Context, bundle: Bundle) {
        val title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE)
        Logger.d(tag, " title : $title")
        val message = bundle.getString(JPushInterface.EXTRA_ALERT)
        Logger.d(tag, "message : $message")
        val extras = bundle.getString(JPushInterface.EXTRA_EXTRA)
        Logger.d(tag, "extras : $extras")


    }


    fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Each of up to 50 tasks is checked; a task whose base or top activity belongs to this
        // package returns true even if that task sits in the background.
        val runningTaskInfos: List<ActivityManager.RunningTaskInfo> = activityManager.getRunningTasks(50)
        for (runningTaskInfo in runningTaskInfos) {
            if (runningTaskInfo.baseActivity.packageName == context.packageName ||
                runningTaskInfo.topActivity.packageName == context.packageName
            ) {
                return true
            }
        }
        return false
    }
}
