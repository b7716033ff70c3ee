package app.bootstrap

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.meltatec.CPC.R

object UpdateDialogHelper {

    /** The "what is new in this version" notice, shown once after an install or update. */
    @JvmStatic
    fun show(activity: Activity) {
        // This method shows the dialog on every call; showing it only once is up to the caller.
        // The null listener on the button just dismisses it.
        AlertDialog.Builder(activity)
            .setTitle(R.string.warm_prompt)
            .setMessage(R.string.update_dialog_message)
            .setPositiveButton(R.string.iknow, null)
            .show()
    }
}
