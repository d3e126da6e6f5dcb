/*
 * Builds an insert intent for the system calendar, prefilled from an occurrence's title and dates,
 * and leaves the user to confirm the event.
 */
package app.helpers

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import models.Occurrence

/** Opens the calendar app on a new event for an occurrence; the user saves it there. */
object CalendarHelper {
    fun addToCalendar(context: Context, title: String, occurrence: Occurrence) {
        val intent = Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
            .putExtra(CalendarContract.Events.TITLE, title)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, occurrence.date.time)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, occurrence.endDate.time)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, occurrence.startTime == null)
        // startActivity throws ActivityNotFoundException when no calendar app handles the intent.
        context.startActivity(intent)
    }
}
