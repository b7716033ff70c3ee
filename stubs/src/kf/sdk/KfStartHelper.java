// Stand-in for the customer-service chat SDK (7moor-style KfStartHelper) that NativeApis calls. No chat service is
// available here: starting a chat only logs the request.
package kf.sdk;

import android.app.Activity;
import android.util.Log;

public class KfStartHelper {
    private static final String TAG = "KfStartHelper";

    private final Activity activity;

    public KfStartHelper(Activity activity) {
        this.activity = activity;
    }

    /** Opens the chat of the given access id for the user (here: logged only). */
    public void initSdkChat(String accessId, String userName, String userId) {
        Log.i(TAG, "chat not available: " + activity.getClass().getSimpleName() + " accessId=" + accessId
                + " userName=" + userName + " userId=" + userId);
    }
}
