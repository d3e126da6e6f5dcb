package app.dates

import java.util.Calendar
import java.util.Date

object GroupDate {
    fun toCalendar(date: Date): Calendar = Calendar.getInstance().apply { time = date }
}
