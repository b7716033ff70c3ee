/*
 * Configures the status bar's transparency, colour and icon contrast across Android versions and
 * vendor ROMs. setStatusBarDarkMode reads the ROM type from DeviceUtils once, caches it in
 * romType, and routes to the MIUI reflection helper, the Meizu reflection helper or the standard
 * light-status-bar flags. The reflection helpers catch every exception, so on a ROM without the
 * vendor classes or fields they change nothing, and the Meizu one returns false.
 * setSystemUiVisibility replaces the whole flag set each time, so a later call here can undo
 * layout flags set by setTransparentStatusBar.
 */
package app.bootstrap;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 状态栏相关辅助类
 */

public class StatusBarUtils {
    /**
     * -1 means not yet queried; after the first lookup the cached value is reused for the life of
     * the process. Value 1 routes to the MIUI helper, 2 to Meizu or standard flags, and 3 to
     * standard flags.
     */
    public static int romType = -1;

    /**
     * 设置透明状态栏。
     *
     * @param activity Activity
     */
    public static void setTransparentStatusBar(Activity activity) {
        // On API 21+, the translucent flag is cleared, bar backgrounds are drawn, the colour is
        // set transparent and layout goes fullscreen so content sits under the bar. API 19–20 get
        // the translucent flag instead, and older versions are left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            // 设置透明状态栏,这样才能让 ContentView 向上
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * 修改魅族状态栏字体颜色
     *
     * @param hostObj Activity or Window
     * @param dark    true-亮色（状态栏字符颜色: 黑色），false-暗色
     * @return 设置成功返回 true
     */
    public static boolean setMeizuStatusBarDarkIcon(Object hostObj, boolean dark) {
        boolean result = false;
        Window window = null;
        // A null host or any type other than Activity or Window leaves window null, so the method
        // returns false.
        if (hostObj != null) {
            if (hostObj instanceof Activity) {
                window = ((Activity) hostObj).getWindow();
            } else if (hostObj instanceof Window) {
                window = (Window) hostObj;
            }

            if (window != null) {
                try {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    // Both vendor fields are read by reflection; a missing field throws, which the
                    // empty catch turns into a false result.
                    Field darkFlag = WindowManager.LayoutParams.class
                            .getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
                    Field meizuFlags = WindowManager.LayoutParams.class
                            .getDeclaredField("meizuFlags");
                    darkFlag.setAccessible(true);
                    meizuFlags.setAccessible(true);
                    int bit = darkFlag.getInt(null);
                    int value = meizuFlags.getInt(lp);
                    // The static flag is a bit mask OR-ed into or cleared from the instance flags,
                    // e.g. value 0b0100 with bit 0b0010 becomes 0b0110 for dark and stays 0b0100
                    // otherwise.
                    if (dark) {
                        value |= bit;
                    } else {
                        value &= ~bit;
                    }
                    meizuFlags.setInt(lp, value);
                    // Writing the attributes back makes the window apply the modified flags;
                    // result becomes true only if every reflective step succeeded.
                    window.setAttributes(lp);
                    result = true;
                } catch (Exception e) {

                }
            }
        }
        return result;
    }

    /**
     * 设置状态栏颜色
     *
     * @param activity   activity
     * @param colorResId 颜色
     */
    public static void setStatusBarColor(Activity activity, int colorResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // colorResId is a colour resource id resolved here, not a colour value; below API 21
            // the call does nothing.
            window.setStatusBarColor(activity.getResources().getColor(colorResId));
        }
    }

    /**
     * 设置小米状态栏字体颜色
     * <p>
     * 通过 setExtraFlags 设置 MIUI 的状态栏深色模式标志，
     * Build.VERSION.SDK_INT >= Build.VERSION_CODES.M（API 23以上）且为MIUI时同时设置系统状态栏标志
     *
     * @param callObj  Activity or Window
     * @param darkText true-状态栏原色调（文字、图标黑色）,false-状态栏默认自（文字、图标白色）
     */
    public static void setMiuiStatusBarDarkIcon(Object callObj, boolean darkText) {
        Window window = null;
        if (callObj != null) {
            if (callObj instanceof Activity) {
                window = ((Activity) callObj).getWindow();
            } else if (callObj instanceof Window) {
                window = (Window) callObj;
            }

            if (window != null) {
                Class<? extends Window> clazz = window.getClass();
                try {
                    Class<?> layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                    Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                    // The field is static, so the argument to getInt is ignored.
                    int darkModeFlag = field.getInt(layoutParams);

                    //调用原生window的setExtraFlags方法
                    Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                    if (darkText) {
                        // setExtraFlags takes a value and a mask: passing the flag as both sets
                        // it, and passing 0 with the flag as mask clears it.
                        extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                    } else {
                        extraFlagField.invoke(window, 0, darkModeFlag);
                    }
                    // On API 23+ MIUI the standard light-status-bar flag is also set or replaced,
                    // since setSystemUiVisibility overwrites any earlier flags on the decor view.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && DeviceUtils.isMiui()) { //通过window设置一下flag
                        if (darkText) {
                            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                        } else {
                            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 设置手机状态栏颜色模式
     *
     * @param activity  Activity
     * @param darkText  true-深色,false-白色
     * @param newSystem true-新UI,false-传统UI
     */
    public static void setStatusBarDarkMode(Activity activity, boolean darkText, boolean newSystem) {
        // Below API 23 nothing changes, whatever the ROM type.
        if (Build.VERSION.SDK_INT >= 23) {
            if (romType == -1) {
                romType = DeviceUtils.getRomType();
            }
            // 按 ROM 类型选择设置方式
            switch (romType) {
                case 1:
                    setMiuiStatusBarDarkIcon(activity, darkText);
                    break;
                case 2:
                    // For ROM type 2, exactly API 23 uses the Meizu reflection path and later
                    // versions use the standard flags.
                    if (Build.VERSION.SDK_INT > 23) {
                        setStatusBarIconMode(activity, darkText, newSystem);
                    } else {
                        setMeizuStatusBarDarkIcon(activity, darkText);
                    }
                    break;
                case 3:
                    setStatusBarIconMode(activity, darkText, newSystem);
                    break;
                // Any other ROM type, including a failed lookup, leaves the status bar unchanged.
                default:
                    break;
            }
        }
    }

    /**
     * 设置系统状态栏字体颜色
     *
     * @param callObj  Activity / Window
     * @param darkText true-深色字体，false-浅色字体
     * @param newSDK   true-高版本（新模式）,false-旧模式
     */
    public static void setStatusBarIconMode(Object callObj, boolean darkText, boolean newSDK) {
        // Resolves the decor view from an Activity or a Window; anything else, or null, leaves
        // view null and the method does nothing.
        View view = null;
        if (callObj != null) {
            if (callObj instanceof Activity) {
                view = ((Activity) callObj).getWindow().getDecorView();
            } else if (callObj instanceof Window) {
                view = ((Window) callObj).getDecorView();
            }
        }

        if (view != null) {
            if (darkText) {
                if (newSDK) {
                    // Each branch replaces the full visibility flag set, so the non-newSDK
                    // branches drop LAYOUT_FULLSCREEN set earlier, e.g. by
                    // setTransparentStatusBar.
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
            } else {
                if (newSDK) {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                } else {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                }
            }
        }
    }
}
