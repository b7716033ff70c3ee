/*
 * Click listener that dismisses the dialog given at construction, whichever view was clicked.
 */
package com.meltatec.CPC.activity

import android.app.Dialog
import android.view.View

class DismissDialogClickListener(private val dialog: Dialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
