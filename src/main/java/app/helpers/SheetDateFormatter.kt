/*
 * Turns an Occurrence's dates and times into display strings for a sheet, moving the visible start
 * and end dates around a firstDayEnd cutoff given as an HHmm integer. formatDateRange depends on
 * getStartDate and getEndDate: a null end date yields one long-format date, otherwise two
 * medium-format dates joined by a dash. Times are "HH:mm" strings, compared as text and turned
 * into HHmm numbers by dropping the colon.
 */
package app.helpers

import models.Occurrence
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object SheetDateFormatter {

    // Pads an HHmm value to four digits and inserts the colon
    fun formatTime(value: Int): String {
        var time = value.toString()
        // The loop stops only when the string is exactly four characters long. Example: 930
        // becomes "0930", then "09:30".
        while (time.length != 4) {
            time = "0$time"
        }
        return "${time.substring(0, 2)}:${time.substring(2, 4)}"
    }

    fun formatDateRange(
        firstDayEnd: Int,
        sheetOccurrence: Occurrence,
        dateFormatMedium: DateFormat,
        dateFormatLong: DateFormat
    ): String {
        val start = getStartDate(sheetOccurrence, firstDayEnd)
        val end = getEndDate(sheetOccurrence, firstDayEnd)
        // The long format is used only for a single date. Both dates are upper-cased with the
        // default locale.
        val formattedStart = (if (end != null) dateFormatMedium else dateFormatLong).format(start).uppercase(Locale.getDefault())
        val formattedEnd = end?.let { dateFormatMedium.format(it).uppercase(Locale.getDefault()) }
        return if (formattedEnd != null) "$formattedStart - $formattedEnd" else formattedStart
    }

    fun formatTimeRange(sheetOccurrence: Occurrence): String? {
        val start = sheetOccurrence.startTime
        val end = sheetOccurrence.endTime
        return when {
            start == null && end == null -> null
            // With no start time the result still keeps the dash: null and "22:00" give " -
            // 22:00", trimmed to "- 22:00".
            end != null -> "${start ?: ""} - $end".trim()
            else -> start
        }
    }

    fun getEndDate(sheetOccurrence: Occurrence, firstDayEnd: Int): Date? {
        val startDate = sheetOccurrence.date
        val endDate = sheetOccurrence.endDate
        val startTime = sheetOccurrence.startTime
        val endTime = sheetOccurrence.endTime
        return when {
            // An occurrence that ends on its start date shows only one date.
            startDate.isSameDate(endDate) -> null
            // An overnight occurrence whose end time is before its start time and falls at or
            // before the cutoff counts as a single day. Example: start "22:00", end "02:00",
            // firstDayEnd 400 gives 200 <= 400, so the result is null. An end of "00:00" and a
            // cutoff of 0 never take this branch.
            startTime != null && endTime != null
                    && firstDayEnd != 0
                    && endTime != "00:00"
                    && endTime < startTime
                    && endTime.replace(":", "").toInt() <= firstDayEnd -> null
            else -> endDate
        }
    }

    // A start time (HHmm) before firstDayEnd is counted on the previous day
    fun getStartDate(sheetOccurrence: Occurrence, firstDayEnd: Int): Date {
        val startDate = sheetOccurrence.date
        val startTime = sheetOccurrence.startTime
        // Example: firstDayEnd 500 and startTime "03:00" give 300 < 500, so the shown start moves
        // back one day.
        return if (firstDayEnd != 0 && startTime != null && startTime.replace(":", "").toInt() < firstDayEnd) {
            Calendar.getInstance().apply {
                time = startDate
                addDays(-1)
            }.time
        } else {
            startDate
        }
    }
}
