/*
 * Builds an AlertDialog that back and outside taps cannot close, and reports the chosen button to
 * the callback after dismissing.
 */
package com.meltatec.CPC.utils.dialog

import android.app.Activity
import android.app.AlertDialog
import android.text.method.LinkMovementMethod
import android.widget.TextView

/**
 * A two-button dialog that must be answered. The message may carry ClickableSpans (links).
 */
class CommonDialog {

    interface Callback {
        fun onPositive()
        fun onNegative()
    }

    fun show(activity: Activity, title: String, message: CharSequence, positive: String, negative: String, callback: Callback) {
        val dialog = AlertDialog.Builder(activity)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(positive) { d, _ ->
                d.dismiss()
                callback.onPositive()
            }
            .setNegativeButton(negative) { d, _ ->
                d.dismiss()
                callback.onNegative()
            }
            .create()
        dialog.show()
        // The dialog's message TextView exists only after show(); LinkMovementMethod makes the
        // message's ClickableSpans respond to taps, and ?. skips this when the view is not found.
        dialog.findViewById<TextView>(android.R.id.message)?.movementMethod = LinkMovementMethod.getInstance()
    }
}
