/*
 * Dialog button listener that does nothing, whichever button was pressed.
 */
package com.meltatec.CPC.activity

import android.content.DialogInterface

object NoOpDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // No-op.
    }
}
