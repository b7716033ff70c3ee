/*
 * Writes info-level logcat messages tagged with the calling class, method and line, prefixed by a
 * global tag. The enabled switch silences all output, and getCallerTag depends on a fixed stack
 * depth.
 */
package app.bootstrap;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.util.Log;

/**
 * 日志管理类
 */

public class LogUtils {
    public static boolean enabled = true;
    // 日志TAG
    public static String tag = "智慧政协";

    public static void setEnabled(boolean enabled) {
        LogUtils.enabled = enabled;
    }

    /**
     * 获取调用日志的类和方法名
     *
     * @return TAG:类名.方法名(L:行号)
     */
    @SuppressLint("DefaultLocale")
    public static String getCallerTag() {
        StackTraceElement[] trace = new Throwable().getStackTrace();

        // Index 0 is getCallerTag and 1 is info, so 2 is info's caller; calling getCallerTag
        // directly from elsewhere tags the wrong frame. An example result is
        // "HomeActivity.onCreate(L:42)".
        StackTraceElement caller = trace[2];
        final String callerClazzName = caller.getClassName();
        String callerTag = String.format(
                        "%s.%s(L:%d)",
                        callerClazzName.substring(callerClazzName.lastIndexOf(".") + 1),
                        caller.getMethodName(),
                        caller.getLineNumber());
        // An empty or null tag leaves the bare caller tag with no prefix.
        return TextUtils.isEmpty(tag) ? callerTag : (tag + ":" + callerTag);
    }

    /**
     * 输出 info 级别日志
     */
    public static void info(String message) {
        if (!enabled) {
            return;
        }
        Log.i(getCallerTag(), message);
    }
}
