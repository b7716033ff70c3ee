package app.bootstrap

import android.os.Build
import android.text.TextUtils

/**
 * ROM detection for StatusBarUtils: getRomType() gives 1 for MIUI, 2 for Flyme, 3 for any other.
 */
object DeviceUtils {

    const val ROM_MIUI = 1
    const val ROM_FLYME = 2
    const val ROM_OTHER = 3

    @JvmStatic
    fun getRomType(): Int {
        // MIUI is tested first, so a build that matched both would count as MIUI.
        if (isMiui()) return ROM_MIUI
        if (isFlyme()) return ROM_FLYME
        return ROM_OTHER
    }

    /** MIUI builds set the system property ro.miui.ui.version.name. */
    @JvmStatic
    fun isMiui(): Boolean = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"))

    /**
     * Case-insensitive match on the build's display string.
     */
    private fun isFlyme(): Boolean = Build.DISPLAY?.contains("Flyme", true) == true

    private fun getSystemProperty(key: String): String? {
        return try {
            // SystemProperties is a hidden platform class reached by reflection; any failure gives
            // null, which reads as not MIUI.
            val clazz = Class.forName("android.os.SystemProperties")
            clazz.getMethod("get", String::class.java).invoke(null, key) as String?
        } catch (e: Exception) {
            null
        }
    }
}
