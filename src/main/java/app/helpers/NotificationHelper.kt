/*
 * Schedules local reminders for the user's favourite product occurrences and cancels the reminders
 * scheduled on the previous run. rescheduleFavorites reads the app preference and favourite rows,
 * pairs each with its product's matching occurrence, cancels the alarms whose ids were saved last
 * time, and then hands the pairs to scheduleFavoriteNotifications, which computes up to two
 * reminder times per occurrence. Each reminder is built as a Notification and packed into a
 * FAVORITES-category Intent for NotificationPublisher. It is then set as an exact wake-up alarm
 * whose PendingIntent request code equals its notification id. The application's alarmStore keeps
 * those ids and links one reschedule to the next.
 */
package app.helpers

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import com.mirivia.app720.MyApplication
import com.mirivia.app720.features.notifications.NotificationPublisher
import com.mirivia.lessines.R
import database.AddressSaver
import logging.Logger
import model.AppPreference
import models.Occurrence
import models.Product2
import queries.RealmQueries
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

object NotificationHelper {

    val tag = "NotificationHelper"


    /**
     * Every reminder goes through here, on the same channel id that createChannel registers.
     * parseColor throws IllegalArgumentException if notificationColor is not a valid colour
     * string.
     */
    @SuppressLint("Range")
    private fun buildSheetNotification(
        context: Context,
        appPreference: AppPreference,
        product: Product2,
        configureBuilder: (NotificationCompat.Builder) -> Unit
    ): Notification {

        //create notification
        val builder = NotificationCompat.Builder(context, "channel_favorites")
            .setStyle(NotificationCompat.BigTextStyle())
            .setContentTitle(product.name)
        // configureBuilder runs before the fixed settings below, so those settings win if it sets
        // the same fields.
        configureBuilder(builder)
        builder
            .setAutoCancel(true)
            .setSmallIcon(R.drawable.ic_stat_onesignal_default)
            .setColor(Color.parseColor(appPreference.notificationColor)) // Small icon background color
        return builder.build()
    }

    /**
     * An empty list cancels nothing.
     */
    private fun cancelAlarms(context: Context, ids: List<Int>) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (id in ids) {
            cancelAlarm(context, am, id)
        }
    }

    /**
     * AlarmManager.cancel finds the alarm only if this PendingIntent matches the scheduled one:
     * the same component, the FAVORITES category and the same request code. Extras are not part of
     * that match, so a bare intent is enough.
     */
    private fun cancelAlarm(context: Context, am: AlarmManager, requestCode: Int) {
        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        notificationIntent.addCategory(NotificationPublisher.NotificationType.FAVORITES.name)
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        am.cancel(pendingIntent)
    }


    /**
     * Registering an existing channel id again does not create a second channel, so this can run
     * on every reschedule.
     */
    private fun createChannel(context: Context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH
            val name: CharSequence = context.getString(R.string.channel_favorite_name)
            val description = ""
            val channel =
                NotificationChannel("channel_favorites", name, importance).apply {
                    this.description = description
                }
            // Register the channel with the system
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * RTC_WAKEUP with setExactAndAllowWhileIdle fires at the wall-clock time of date and wakes the
     * device, even in idle mode. Setting an alarm with a matching PendingIntent replaces the
     * earlier alarm, and FLAG_UPDATE_CURRENT refreshes its extras.
     */
    @Suppress("SameParameterValue")
    private fun scheduleAlarm(context: Context, date: Date, intent: Intent, requestCode: Int) {

        //Pending Intent
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        AlarmManagerCompat.setExactAndAllowWhileIdle(
            alarmManager,
            AlarmManager.RTC_WAKEUP,
            date.time,
            pendingIntent
        )
    }


    /**
     * At the end this overwrites alarmStore.ids with only the ids scheduled in this pass. The old
     * alarms must therefore be cancelled before this runs, or their ids are no longer recorded.
     */
    private fun scheduleFavoriteNotifications(
        appPreference: AppPreference,
        context: Context,
        favoriteOccurrences: List<Pair<Product2, Occurrence>>
    ) {
        createChannel(context)
        val notificationIds = ArrayList<Int>()
        //schedule new Alarms
        if (favoriteOccurrences.isNotEmpty()) {
            // now is read once, so every comparison in this pass uses the same instant.
            val now = Date()
            val calendar = Calendar.getInstance()
            val dayFormat = SimpleDateFormat("EEEE d MMM")
            // Ids start at 10000 and grow by one only when a reminder is actually scheduled, so
            // every run restarts at 10000. Each value serves as both notification id and request
            // code.
            var notificationId = 10000
            for (productAndOccurrence in favoriteOccurrences) {
                val product = productAndOccurrence.first
                val occurrence = productAndOccurrence.second
                // Occurrences dated before now get no reminders. An occurrence still ahead can
                // also get none if both reminder times have already passed.
                if (occurrence.date >= now) {
                    val requestCode = notificationId
                    //1. hour notification
                    val hour = occurrence.startTime
                    // This reminder needs a startTime, but its time is derived from
                    // occurrence.date. startTime only appears in the text.
                    if (hour != null) {
                        calendar.time = occurrence.date
                        calendar.addMinutes(-30)
                        val notificationDate = calendar.time
                        if (notificationDate > now) {
                            notificationIds.add(notificationId)
                            // The lambda reads the var notificationId. It runs synchronously
                            // inside createAndScheduleNotification, before the increment, so it
                            // sees the id being used.
                            createAndScheduleNotification(context, appPreference, product, { builder ->
                                val content = context.getString(R.string.notification_favorite_content_hour, hour)
                                Logger.tag(tag).log("Title: ${product.name}, content: $content, notificationId: $notificationId, requestCode: $requestCode, date: $notificationDate")
                                // The timeout is the gap in milliseconds between the reminder and
                                // occurrence.date, so the notification is withdrawn at the
                                // occurrence time. NotificationCompat applies it only on API 26
                                // and above.
                                builder.setTimeoutAfter(occurrence.date.time - notificationDate.time)
                                builder.setContentText(content)
                            }, notificationDate, notificationId, notificationId)
                            notificationId++
                        }
                    }
                    //2. day notification
                    calendar.time = occurrence.date
                    calendar.addDays(-1)
                    // The reminder is fixed at 18:00 on the day computed by addDays(-1). Seconds
                    // and milliseconds are kept from occurrence.date.
                    calendar.set(Calendar.HOUR_OF_DAY, 18)
                    calendar.set(Calendar.MINUTE, 0)
                    val notificationDate = calendar.time
                    // Example: if now is already past that 18:00, the reminder is skipped and no
                    // id is used up.
                    if (notificationDate > now) {
                        notificationIds.add(notificationId)
                        createAndScheduleNotification(context, appPreference, product, { builder ->
                            val day = dayFormat.format(occurrence.date)
                            // The text mentions the start time only when one is set.
                            val content = if (occurrence.startTime == null)
                                context.getString(R.string.notification_favorite_content_day, day)
                            else
                                context.getString(R.string.notification_favorite_content_day_plus_hour, day, occurrence.startTime)
                            Logger.tag(tag).log("Title: ${product.name}, content: $content, notificationId: $notificationId, requestCode: $requestCode, date: $notificationDate")
                            builder.setTimeoutAfter(occurrence.date.time - notificationDate.time)
                            builder.setContentText(content)
                        }, notificationDate, notificationId, notificationId)
                        notificationId++
                    }
                }
            }
        }
        //save the ids to cancel them later
        (context.applicationContext as MyApplication)
                .alarmStore.ids = notificationIds
    }

    /**
     * The built Notification and its id travel as extras in the broadcast intent. The FAVORITES
     * category is what cancelAlarm matches later. Both callers pass the same value for
     * notificationId and requestCode.
     */
    private fun createAndScheduleNotification(
        context: Context,
        appPreference: AppPreference,
        product: Product2,
        configureBuilder: (NotificationCompat.Builder) -> Unit,
        notificationDate: Date,
        notificationId: Int,
        requestCode: Int
    ) {
        val notification: Notification = buildSheetNotification(context, appPreference, product, configureBuilder)
        val notificationIntent = Intent(context, NotificationPublisher::class.java)
        notificationIntent.putExtra(NotificationPublisher.getIdExtraKey(), notificationId)
        notificationIntent.putExtra(NotificationPublisher.getNotificationExtraKey(), notification)
        notificationIntent.addCategory(NotificationPublisher.NotificationType.FAVORITES.name)
        scheduleAlarm(context.applicationContext, notificationDate, notificationIntent, requestCode)
    }

    /**
     * When no app preference row exists, nothing is cancelled or scheduled.
     */
    fun rescheduleFavorites(context: Context, dao: AddressSaver) {
        val appPreference = RealmQueries.appPreferenceQuery(dao.realm).findFirst()
        if (appPreference != null) {
            // A favourite is dropped if it has no occurrenceId or no product, or if none of the
            // product's occurrences has that id. When several match, only the first is used.
            val favoriteOccurrences: List<Pair<Product2, Occurrence>> =
                dao.favoriteDao.whereAppId(appPreference.id).findAll()
                    .mapNotNull {
                        val occurrenceId = it.occurrenceId
                        if (occurrenceId != null) {
                            val product = it.product
                            if (product != null) {
                                val occurrence =
                                    product.occurrences.firstOrNull { occurrence: Occurrence -> occurrence.id == occurrenceId }
                                if (occurrence != null) {
                                    product to occurrence
                                } else null
                            } else null
                        } else null
                    }
            //remove previous alarms
            cancelAlarms(context, (context.applicationContext as MyApplication).alarmStore.ids)
            // Runs after the previous run's alarms have been cancelled using the ids saved in
            // alarmStore.
            scheduleFavoriteNotifications(appPreference, context, favoriteOccurrences)
        }
    }
}
