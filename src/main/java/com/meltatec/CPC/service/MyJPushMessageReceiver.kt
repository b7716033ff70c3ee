/*
 * Receives JPush callbacks. A vendor channel token command becomes one prefixed token string,
 * which is handed to GTRegisterTokenService. Tag, tag check, alias and mobile number results are
 * forwarded to the shared NotificationHelper instance before the default handling runs. The
 * receiver keeps no state of its own.
 */
package com.meltatec.CPC.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import cn.jpush.android.api.CmdMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import app.push.NotificationHelper

class MyJPushMessageReceiver : JPushMessageReceiver() {
    override fun onCommandResult(context: Context?, cmdMessage: CmdMessage?) {
        super.onCommandResult(context, cmdMessage)
        // Command 10000 carries a vendor channel token and the platform it belongs to
        if (cmdMessage != null && cmdMessage.cmd == 10000) {
            val extras = cmdMessage.extra
            if (extras != null) {
                val token = extras.getString("token")
                // The platform int is read again for each comparison and mapped 1 to XM, 2 to HW,
                // 3 to MZ, 4 to OP, 5 to VV, 6 to AS, 7 to HO and 8 to FCM. Any other value gives
                // unkown, including a missing key, which Bundle.getInt reads as 0.
                val platform: String = if (cmdMessage.extra.getInt("platform") === 1) "XM" else if (cmdMessage.extra.getInt(
                        "platform"
                    ) === 2
                ) "HW" else if (cmdMessage.extra.getInt("platform") === 3) "MZ" else if (cmdMessage.extra.getInt(
                        "platform"
                    ) === 4
                ) "OP" else if (cmdMessage.extra.getInt("platform") === 5) "VV" else if (cmdMessage.extra.getInt(
                        "platform"
                    ) === 6
                ) "AS" else if (cmdMessage.extra.getInt("platform") === 7) "HO" else if (cmdMessage.extra.getInt(
                        "platform"
                    ) === 8
                ) "FCM" else "unkown"
                Log.e("TAG", "获取到" + platform + "的 token:" + token)
                val intent = Intent(context, GTRegisterTokenService::class.java)
                // The service receives platform and token joined by an underscore; for example,
                // platform 2 with token abc gives HW_abc, and a null token becomes the text null
                // in the template.
                intent.putExtra("token", "${platform}_${token}")
                context!!.startService(intent)
            }
        }
    }

    override fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        // Each result callback hands the message to NotificationHelper first and then calls the
        // superclass, so the helper sees the result before default processing.
        NotificationHelper.getInstance().handleTagResult(context, jPushMessage);
        super.onTagOperatorResult(context, jPushMessage)
    }

    override fun onCheckTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        NotificationHelper.getInstance().handleTagCheckResult(context, jPushMessage);
        super.onCheckTagOperatorResult(context, jPushMessage)
    }

    override fun onAliasOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        NotificationHelper.getInstance().handleAliasResult(context, jPushMessage);
        super.onAliasOperatorResult(context, jPushMessage)
    }

    override fun onMobileNumberOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        NotificationHelper.getInstance().handleMobileNumberResult(context, jPushMessage);
        super.onMobileNumberOperatorResult(context, jPushMessage)
    }

    override fun onNotifyMessageDismiss(context: Context?, notificationMessage: NotificationMessage?) {
        super.onNotifyMessageDismiss(context, notificationMessage)
    }
}
