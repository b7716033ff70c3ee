/*
 * Closes the soft keyboard through InputMethodManager, using a window token taken from the
 * activity.
 */
package com.meltatec.CPC.utlis

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    /** Hides the soft keyboard shown for the activity's focused view. */
    @JvmStatic
    fun hideKeyboard(activity: Activity) {
        // With nothing focused, a new unattached View stands in; its window token is null.
        val view = activity.currentFocus ?: View(activity)
        val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager? ?: return
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
