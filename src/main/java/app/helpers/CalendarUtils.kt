/*
 * Extension helpers for comparing calendars by day or month and for shifting them in place.
 */
package app.helpers

import app.dates.GroupDate
import java.util.Calendar
import java.util.Date

fun Calendar.isSameDay(calendar: Calendar): Boolean {
    // Both day of year and year must match, so the same date in different years is not the same
    // day.
    return this.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR) &&
            this.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
}

/**
 * Both dates are read in the default time zone, so two instants an hour apart can fall on
 * different days across midnight.
 */
fun Date.isSameDate(date: Date): Boolean {
    return GroupDate.toCalendar(this).isSameDay(GroupDate.toCalendar(date))
}

/**
 * The year is compared as well, so January of two different years does not match.
 */
fun Calendar.isSameMonth(calendar: Calendar): Boolean {
    return this.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) &&
            this.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
}

/**
 * Mutates this calendar and returns it for chaining. Calendar.DATE carries over month and year
 * boundaries.
 */
fun Calendar.addDays(i: Int): Calendar {
    add(Calendar.DATE, i)
    return this
}

/**
 * Mutates and returns this calendar like addDays: adding 90 minutes to 23:00 gives 00:30 on the
 * next day.
 */
fun Calendar.addMinutes(i: Int): Calendar {
    add(Calendar.MINUTE, i)
    return this
}
