/*
 * Dialog button listener that opens the fallback download page with a view intent when pressed.
 */
package com.meltatec.CPC.activity

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri

class OpenUriClickListener(private val activity: WebViewActivity, private val fallUri: Uri?) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, fallUri))
    }
}
