/*
 * Calendar helpers: wrapping a Date in a Calendar of the default zone, and taking the start of its
 * day without changing the original.
 */
package app.dates

import java.util.Calendar
import java.util.Date

object GroupDate {
    fun toCalendar(date: Date): Calendar = Calendar.getInstance().apply { time = date }

    /** A copy at midnight of the same day. */
    fun startOf(c: Calendar): Calendar = (c.clone() as Calendar).apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }
}
