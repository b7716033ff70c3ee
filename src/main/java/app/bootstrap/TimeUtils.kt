package app.bootstrap

import java.util.TimeZone

object TimeUtils {

    /** Minutes before expiry from which a token counts as expired and is renewed. */
    private const val RENEW_MINUTES = 6

    /** A server time in epoch seconds (token "exp") as epoch milliseconds. */
    @JvmStatic
    fun parse(seconds: Number): Long = seconds.toLong() * 1000L

    /** The current time in epoch milliseconds. */
    @JvmStatic
    fun now(): Long = System.currentTimeMillis()

    /** end - start in whole minutes (negative when end lies before start). */
    @JvmStatic
    fun timeSpan(end: Long, start: Long): Long = (end - start) / 60000L

    /** The device time zone id, e.g. "Asia/Shanghai". */
    @JvmStatic
    fun getTimeZone(): String = TimeZone.getDefault().id

    /**
     * True when the token is expired or expires within RENEW_MINUTES. With fromServer the expiry
     * is exp (epoch seconds from oauth/check_token); otherwise exp is ignored and the expiry saved
     * at login (PrefKeys.EXPIRES_TIME, epoch milliseconds) is used.
     */
    @JvmStatic
    fun isTokenExpired(exp: Number, fromServer: Boolean): Boolean {
        // With fromServer false, exp is never read, so callers may pass any number for it.
        val expireAt = if (fromServer) parse(exp) else SpUtils.getLong(PrefKeys.EXPIRES_TIME)
        // Minutes are truncated toward zero. With 6 min 59 s left the span is 6, so the token is
        // kept; with 5 min 59 s it is 5, so it is renewed. A past expiry gives a negative span and
        // is also renewed.
        return timeSpan(expireAt, now()) < RENEW_MINUTES
    }
}
