/*
 * Converts a dp value to whole physical pixels using the system display density.
 */
package app.bootstrap;

import android.content.res.Resources;

public class DimenUtils {
    /**
     * dp值转px值
     * @param dpValue dp值
     * @return 对应px值
     */
    public static int dpToPx(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to nearest: 10dp at density 2.75 gives 27.5 + 0.5 =
        // 28px.
        return (int) (dpValue * scale + 0.5f);
    }

}
