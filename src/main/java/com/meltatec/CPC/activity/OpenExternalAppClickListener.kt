/*
 * Handles the Open button of the external app prompt by launching the app link with a view intent.
 */
package com.meltatec.CPC.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AlertDialog

import com.meltatec.CPC.R

class OpenExternalAppClickListener(
    private val activity: WebViewActivity,
    private val uri: Uri,
    private val appNameExt: String?,
    private val fallUri: Uri?
) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        try {
            // If no installed app can take the link, startActivity throws. The catch then shows a
            // second dialog naming the missing app, whose Install button opens the fallback page
            // through OpenUriClickListener.
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())))
        } catch (e: Exception) {
            val builder = AlertDialog.Builder(activity)
            builder.setMessage(activity.resources.getString(R.string.string_not_detect) + appNameExt + activity.resources.getString(
                R.string.string_client_retry)
            )
            builder.setCancelable(false)
            builder.setPositiveButton(
                activity.resources.getString(R.string.string_install),
                OpenUriClickListener(activity, fallUri)
            )
            builder.setNegativeButton(R.string.face_cancel, null)
            builder.create().show()
        }
    }
}
