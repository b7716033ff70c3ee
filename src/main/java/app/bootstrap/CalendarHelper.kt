/*
 * insertEvent checks both calendar permissions, finds or creates a calendar, inserts the event
 * row, and then inserts a reminder row tied to the new event's id. CalendarEvent only carries the
 * values for that call. CalendarUtils.setAlarm does not touch the calendar at all; it hands an
 * alarm to the clock app through an intent.
 */
package app.bootstrap

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.AlarmClock
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.util.TimeZone

/**
 * An event for the system calendar: reminderMinutes before the start a reminder fires;
 * rrule is a repeat rule ("FREQ=DAILY") or null for a single event.
 */
class CalendarEvent(
    var title: String?,
    var description: String?,
    var location: String?,
    var startMillis: Long,
    var endMillis: Long,
    var reminderMinutes: Int,
    var rrule: String?
)

object CalendarHelper {

    /**
     * This one text serves as the calendar's name, account name, display name and owner account.
     */
    private const val ACCOUNT_NAME = "CPC"
    /**
     * A local account type means the created calendar belongs to no synced server account.
     */
    private const val ACCOUNT_TYPE = CalendarContract.ACCOUNT_TYPE_LOCAL

    /**
     * Writes the event with its reminder into the system calendar.
     * 0 = written, -1 = failed, -2 = no calendar permission.
     */
    @JvmStatic
    fun insertEvent(context: Context?, event: CalendarEvent): Int {
        // A null context gives -1, the same code as any other failure.
        val ctx = context ?: return -1
        // Both permissions are needed, since calendarId reads existing calendars before anything
        // is written.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            return -2
        }
        // Any exception from the queries or inserts, including a non-numeric last path segment,
        // becomes -1.
        return try {
            val calendarId = calendarId(ctx)
            if (calendarId < 0) return -1
            val values = ContentValues()
            values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
            values.put(CalendarContract.Events.TITLE, event.title)
            values.put(CalendarContract.Events.DESCRIPTION, event.description)
            values.put(CalendarContract.Events.EVENT_LOCATION, event.location)
            values.put(CalendarContract.Events.DTSTART, event.startMillis)
            values.put(CalendarContract.Events.DTEND, event.endMillis)
            // HAS_ALARM 1 makes the calendar use the reminder row added below.
            values.put(CalendarContract.Events.HAS_ALARM, 1)
            // Start and end are epoch milliseconds, so the zone affects how the event is shown and
            // how rrule repeats, not the instant itself.
            values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
            if (event.rrule != null) {
                values.put(CalendarContract.Events.RRULE, event.rrule)
            }
            val eventUri = ctx.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values) ?: return -1
            val reminder = ContentValues()
            // The new event's id is the last segment of the returned URI: ".../events/42" gives
            // 42.
            reminder.put(CalendarContract.Reminders.EVENT_ID, eventUri.lastPathSegment!!.toLong())
            reminder.put(CalendarContract.Reminders.MINUTES, event.reminderMinutes)
            reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
            // When this insert fails, -1 is returned even though the event row already exists.
            ctx.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder) ?: return -1
            0
        } catch (e: Exception) {
            -1
        }
    }

    /** The first calendar of the device; when there is none, a local "CPC" calendar is added. */
    private fun calendarId(context: Context): Long {
        // The first row the provider returns is taken, from any account, with no check of
        // visibility or access level.
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI, arrayOf(CalendarContract.Calendars._ID), null, null, null
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getLong(0)
        }
        val values = ContentValues()
        values.put(CalendarContract.Calendars.NAME, ACCOUNT_NAME)
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, ACCOUNT_NAME)
        values.put(CalendarContract.Calendars.VISIBLE, 1)
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER)
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, ACCOUNT_NAME)
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1)
        values.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        // Creating a calendar requires the sync-adapter caller flag together with an account name
        // and type that match the values.
        val uri: Uri = CalendarContract.Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, ACCOUNT_NAME)
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, ACCOUNT_TYPE)
            .build()
        // -1 tells insertEvent that no calendar could be found or created.
        val inserted = context.contentResolver.insert(uri, values) ?: return -1
        return inserted.lastPathSegment!!.toLong()
    }
}

object CalendarUtils {

    /**
     * Sets an alarm in the system clock app at hour:minutes with message as its label;
     * skipUi 1 sets it without opening the clock app.
     */
    @JvmStatic
    fun setAlarm(context: Context?, message: String?, hour: Long, minutes: Int, skipUi: Int) {
        val ctx = context ?: return
        val intent = Intent(AlarmClock.ACTION_SET_ALARM)
        intent.putExtra(AlarmClock.EXTRA_MESSAGE, message)
        // The hour arrives as a Long and is narrowed to Int for the clock app.
        intent.putExtra(AlarmClock.EXTRA_HOUR, hour.toInt())
        intent.putExtra(AlarmClock.EXTRA_MINUTES, minutes)
        // Only the exact value 1 skips the clock app's screen; every other value shows it.
        intent.putExtra(AlarmClock.EXTRA_SKIP_UI, skipUi == 1)
        // NEW_TASK lets a non-Activity context start the clock app.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }
}
