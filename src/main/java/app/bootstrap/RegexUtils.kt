package app.bootstrap

import java.util.regex.Pattern

object RegexUtils {

    /** Mainland China mobile number: 11 digits starting with 13-19. */
    private val MOBILE = Pattern.compile("^1[3-9]\\d{9}$")

    /** 6 to 20 characters with at least one letter and one digit (login_password_norm_content). */
    private val PASSWORD = Pattern.compile("^(?=.*[0-9])(?=.*[A-Za-z]).{6,20}$")

    /** The number as typed without the spaces the phone field inserts ("138 1234 5678"). */
    @JvmStatic
    fun getPhoneNumber(s: String?): String = s?.replace(Regex("\\s"), "") ?: ""

    /**
     * The whole text must match, so "138 1234 5678" fails and "13812345678" passes; strip spaces
     * with getPhoneNumber first.
     */
    @JvmStatic
    fun isMobileNumber(s: CharSequence?): Boolean = s != null && MOBILE.matcher(s).matches()

    /**
     * "abc123" passes; "abcdef" and "123456" fail. Spaces and symbols count toward the length.
     */
    @JvmStatic
    fun isValidPassword(s: CharSequence?): Boolean = s != null && PASSWORD.matcher(s).matches()
}
