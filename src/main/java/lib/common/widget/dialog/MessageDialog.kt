package lib.common.widget.dialog

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

/**
 * A title and a message, shown while the system asks for a permission the message explains.
 * The caller dismisses it when the answer comes.
 */
class MessageDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Arguments are set only by newInstance; requireArguments throws when they were never set.
        val args = requireArguments()
        return AlertDialog.Builder(requireActivity())
            .setTitle(args.getString(KEY_TITLE))
            .setMessage(args.getString(KEY_CONTENT))
            .create()
    }

    companion object {
        private const val KEY_TITLE = "title"
        private const val KEY_CONTENT = "content"

        @JvmStatic
        fun newInstance(title: String, content: String): MessageDialog {
            val dialog = MessageDialog()
            val args = Bundle()
            args.putString(KEY_TITLE, title)
            args.putString(KEY_CONTENT, content)
            // Kept in the arguments so a recreated fragment rebuilds the same title and message.
            dialog.arguments = args
            return dialog
        }
    }
}
