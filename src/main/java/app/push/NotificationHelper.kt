/*
 * Keeps one shared helper that sends alias set or delete requests to JPush and matches each answer
 * to its request by sequence number. handleAction stores the config in pending under its sequence
 * before making the call. handleAliasResult removes that entry when the answer arrives and logs
 * either success or the error code. The other result handlers only log.
 */
package app.push

import android.content.Context
import android.util.Log
import cn.jpush.android.api.JPushInterface
import cn.jpush.android.api.JPushMessage

/**
 * Sets or deletes the push alias (the user id) through JPush and logs JPush's answers, which
 * come back to MyJPushMessageReceiver by sequence number.
 */
class NotificationHelper private constructor() {

    /** action: ACTION_SET or ACTION_DELETE; enabled: the action is on the alias. */
    class NotificationConfig {
        var action = 0
        var alias: String? = null
        var enabled = false
    }

    /**
     * Requests waiting for an answer, keyed by sequence; reusing a sequence overwrites the older
     * entry.
     */
    private val pending = HashMap<Int, NotificationConfig>()

    fun handleAction(context: Context?, sequence: Int, config: NotificationConfig) {
        if (!config.enabled) {
            return
        }
        // An action other than ACTION_SET or ACTION_DELETE is stored but sends nothing, so its
        // entry is never removed.
        pending[sequence] = config
        when (config.action) {
            ACTION_SET -> JPushInterface.setAlias(context, sequence, config.alias)
            ACTION_DELETE -> JPushInterface.deleteAlias(context, sequence)
        }
    }

    fun handleAliasResult(context: Context?, message: JPushMessage?) {
        if (message == null) {
            return
        }
        // config is null for a sequence that was not sent through handleAction, and the log then
        // shows action null.
        val config = pending.remove(message.sequence)
        if (message.errorCode == 0) {
            Log.i(TAG, "alias action ${config?.action} succeeded: ${message.alias}")
        } else {
            Log.e(TAG, "alias action ${config?.action} failed, errorCode=${message.errorCode}")
        }
    }

    fun handleTagResult(context: Context?, message: JPushMessage?) {
        Log.i(TAG, "tag result: errorCode=${message?.errorCode}")
    }

    fun handleTagCheckResult(context: Context?, message: JPushMessage?) {
        Log.i(TAG, "tag check result: errorCode=${message?.errorCode}")
    }

    fun handleMobileNumberResult(context: Context?, message: JPushMessage?) {
        Log.i(TAG, "mobile number result: errorCode=${message?.errorCode}")
    }

    companion object {
        const val ACTION_SET = 2
        const val ACTION_DELETE = 3
        private const val TAG = "NotificationHelper"

        private var instance: NotificationHelper? = null

        /**
         * Created on the first call and reused after that.
         */
        @JvmStatic
        fun getInstance(): NotificationHelper {
            if (instance == null) {
                instance = NotificationHelper()
            }
            return instance!!
        }
    }
}
