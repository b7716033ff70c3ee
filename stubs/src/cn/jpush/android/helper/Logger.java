// Stand-in for JPush (cn.jpush.android.helper.Logger): debug logging.
package cn.jpush.android.helper;

import android.util.Log;

public class Logger {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
