package cpc.shared.core.utils.loading;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * The spinner shown while the app logs in again (show/dismiss) and the one a page asks for
 * (showH5/dismissH5). They are separate dialogs, so one never closes the other.
 */
public class LoadingDialog {
    /**
     * One instance for the app; its dialogs belong to whichever activity last showed them.
     */
    private static LoadingDialog instance;

    private Dialog dialog;
    private Dialog h5Dialog;

    public static synchronized LoadingDialog getInstance() {
        if (instance == null) {
            instance = new LoadingDialog();
        }
        return instance;
    }

    public void show(Context context) {
        // An earlier login spinner is closed first so only one is ever held.
        dismiss();
        dialog = create(context);
    }

    public void dismiss() {
        dialog = close(dialog);
    }

    public void showH5(Context context) {
        dismissH5();
        h5Dialog = create(context);
    }

    public void dismissH5() {
        h5Dialog = close(h5Dialog);
    }

    private static Dialog create(Context context) {
        // A dialog needs a live activity window.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            // Null means nothing is shown; a later dismiss then has nothing to close.
            return null;
        }
        Dialog d = new Dialog(context);
        d.setContentView(new ProgressBar(context));
        // Back cannot close it; only dismiss does.
        d.setCancelable(false);
        if (d.getWindow() != null) {
            // A transparent window leaves only the spinner visible.
            d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        d.show();
        return d;
    }

    private static Dialog close(Dialog d) {
        // Closed or never-shown dialogs are skipped; null is always returned so the caller's field
        // is cleared.
        if (d != null && d.isShowing()) {
            d.dismiss();
        }
        return null;
    }
}
