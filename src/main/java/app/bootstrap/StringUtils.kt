package app.bootstrap

import androidx.annotation.StringRes
import com.meltatec.CPC.MyApplication
import java.util.regex.Pattern

object StringUtils {

    private val EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

    /** True for null or "". */
    @JvmStatic
    fun isEmpty(s: CharSequence?): Boolean = s == null || s.length == 0

    /** True for null, "" or whitespace only. */
    @JvmStatic
    fun isBlank(s: CharSequence?): Boolean = s == null || s.toString().trim().isEmpty()

    @JvmStatic
    fun isEmail(s: CharSequence?): Boolean = s != null && EMAIL.matcher(s).matches()

    /** A string resource read through the application context. */
    @JvmStatic
    fun getString(@StringRes resId: Int): String = MyApplication.getAppContext()!!.getString(resId)

    /** An http or https address (scanned QR text that is a web page, a page address to load). */
    @JvmStatic
    fun isWebUrl(s: String?): Boolean {
        if (s == null) return false
        val t = s.trim()
        return t.startsWith("http://", true) || t.startsWith("https://", true)
    }

    /**
     * A scanned ticket-machine / organisation code: plain text without a scheme that the server
     * resolves against the current organisation (ApiService.getOrgId), e.g. "TM1001" or "mpmsell...".
     */
    @JvmStatic
    fun isOrgCode(s: String?): Boolean {
        if (s == null) return false
        val t = s.trim()
        // "TM1001" and "A#1/2" pass; "" fails because the pattern needs one character, and "a.b"
        // fails because the dot is not allowed.
        return !isWebUrl(t) && !t.contains(" ") && Pattern.matches("^[A-Za-z0-9_#/-]+$", t)
    }

    /**
     * The address handed to a WebView: trimmed, and single quotes encoded so the address can be
     * placed inside a quoted JavaScript string. A null address gives "".
     */
    @JvmStatic
    fun formatSQURL(url: String?): String {
        if (url == null) return ""
        // "it's" becomes "it%27s"; double quotes and other characters are left as they are.
        return url.trim().replace("'", "%27")
    }
}
