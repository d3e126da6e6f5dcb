/*
 * Robolectric tests for favourite reminders: favouriting an occurrence of sheet s1 schedules
 * alarms, firing one posts a notification, and server updates or removed favourites move or cancel
 * them. Each test installs and opens the app against the stub server held by the rule and writes
 * favourites straight into Realm. It then polls the shadow AlarmManager with waitUntil, since the
 * test's own call does not schedule the alarms.
 */
package app.helpers

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.mirivia.app720.MyApplication
import com.mirivia.app720.TestApp
import com.mirivia.app720.app.AppActivity
import model.FavoriteEntity
import models.Occurrence
import models.Product2
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server
    private lateinit var activity: AppActivity

    @Before
    fun start() {
        activity = TestApp.installAndOpen()
    }

    /**
     * Read afresh on each access, so conditions passed to waitUntil see alarms scheduled after the
     * call.
     */
    private val alarms get() = shadowOf(activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms

    /**
     * Today plus the given days, at the given hour with minutes, seconds and milliseconds zeroed:
     * at(2, 20) is 20:00 the day after tomorrow, at(-1, 10) is yesterday at 10:00.
     */
    private fun at(days: Int, hour: Int): Date = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, days)
        set(Calendar.HOUR_OF_DAY, hour)
        listOf(Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND).forEach { set(it, 0) }
    }.time

    /** Adds, as the sheet's favourite button does, favourites of s1 at these occurrences. */
    private fun addFavorites(vararg occurrences: Occurrence) = activity.dao.realm.executeTransaction { r ->
        val sheet = r.where(Product2::class.java).equalTo("id", "s1").findFirst()!!
        // Clearing first makes the given occurrences the sheet's only ones, whatever the installed
        // data held.
        sheet.occurrences.clear()
        occurrences.forEach {
            sheet.occurrences.add(it)
            r.copyToRealmOrUpdate(FavoriteEntity().apply { appId = 587; product = sheet; occurrenceId = it.id })
        }
    }

    private fun occurrence(id: String, date: Date, startTime: String?) = Occurrence().also { it.id = id; it.date = date; it.startTime = startTime }

    @Test
    fun aFavouriteGetsTwoRemindersThatPostTheNotificationAndGoWhenItIsRemoved() {
        val start = at(2, 20)
        addFavorites(occurrence("o1", start, "20:00"))
        TestApp.waitUntil { alarms.size == 2 }
        // Sorted, since alarm order is not asserted: for a start at at(2, 20) the reminders fall
        // at 18:00 the evening before and at 19:30, 30 × 60000 ms before the start.
        assertEquals(listOf(at(1, 18).time, start.time - 30 * 60000), alarms.map { it.triggerAtTime }.sorted())
        assertEquals(setOf(10000, 10001), (activity.application as MyApplication).alarmStore.ids.toSet())

        // Fires the later alarm, the 30-minute reminder, through its PendingIntent.
        alarms.maxByOrNull { it.triggerAtTime }!!.operation!!.send()
        // An always-true condition, used so that waitUntil lets pending work run before the
        // notification is read.
        TestApp.waitUntil { true }
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(10000)
        assertEquals("Concert au parc", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Commence dans 30 minutes, à 20:00", notification.extras.getString(Notification.EXTRA_TEXT))

        // An update that moves the occurrence moves its reminders.
        val moved = at(3, 21)
        val sheets = server.data.contents[587]!!.getJSONObject("entities").getJSONArray("Product2")
        val s1 = (0 until sheets.length()).map { sheets.getJSONObject(it) }.single { it.getString("id") == "s1" }
        // Moves the first occurrence to at(3, 21) in the server's JSON, so the reminders should
        // become 18:00 on day 2 and 20:30 on day 3.
        s1.getJSONArray("occurrences").getJSONObject(0).put("date", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(moved)).put("startTime", "21:00")
        // A changed time in seconds, one minute ahead, marks the sheet as newer than the installed
        // copy so the refresh takes it.
        s1.put("changed", System.currentTimeMillis() / 1000 + 60)
        activity.app360UpdateLifecycle!!.refreshUpdateCheck()
        TestApp.waitUntil { alarms.map { it.triggerAtTime }.sorted() == listOf(at(2, 18).time, moved.time - 30 * 60000) }

        // Removing every favourite must cancel both alarms and empty the alarm store.
        activity.dao.realm.executeTransaction { it.where(FavoriteEntity::class.java).findAll().deleteAllFromRealm() }
        TestApp.waitUntil { alarms.isEmpty() }
        assertEquals(emptyList<Int>(), (activity.application as MyApplication).alarmStore.ids)
    }

    @Test
    fun remindersAlreadyPassedAreSkipped() {
        val day = at(2, 10)
        addFavorites(
            occurrence("o1", day, null),
            occurrence("o2", Date(System.currentTimeMillis() + 20 * 60000), "12:00"),
            occurrence("o3", at(-1, 10), "10:00")
        )
        TestApp.waitUntil { alarms.isNotEmpty() }
        // Only the day reminder of the occurrence without a start time: the others' times have passed.
        assertEquals(listOf(at(1, 18).time), alarms.map { it.triggerAtTime })
        alarms[0].operation!!.send()
        TestApp.waitUntil { true }
        val notification = shadowOf(activity.getSystemService(NotificationManager::class.java)).getNotification(10000)
        // The day reminder's text is "Demain, " followed by the occurrence's weekday, day and
        // month, formatted with the default locale.
        assertEquals("Demain, " + SimpleDateFormat("EEEE d MMM").format(day), notification.extras.getString(Notification.EXTRA_TEXT))
    }
}
