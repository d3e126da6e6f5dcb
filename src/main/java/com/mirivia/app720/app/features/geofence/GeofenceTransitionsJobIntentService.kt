/*
 * Processes geofence events that the broadcast receiver queues, off the main thread, for every
 * triggering geofence whose request id starts with GeofenceHelper's prefix. On enter or exit, a
 * first pass updates OneSignal tags and a second pass parses the numeric suffix of the id, loads
 * that geofence from Realm, and sends its enter or exit notification when the message is
 * non-empty. Dwell events only update tags. sendGeofenceNotification throttles each geofence and
 * direction through a timestamp kept in AppPreferences, and it writes that timestamp only after a
 * notification is posted.
 */
package com.mirivia.app720.app.features.geofence

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.text.format.DateUtils
import androidx.core.app.JobIntentService
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import com.mirivia.app720.MyApplication
import com.mirivia.app720.app.AppActivity
import database.AddressSaver
import app.geofence.GeofenceHelper
import app.helpers.RealmHelper
import logging.Logger
import model.AppPreference
import model.GeofenceEntity
import model.GeofenceNotification
import notifications.NotificationFactory
import queries.RealmQueries
import app.res.AppPreferences
import utils.DimensionUtils
import com.mirivia.lessines.R
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import com.google.android.gms.location.GeofencingEvent
import com.onesignal.OneSignal
import org.json.JSONException
import java.util.Calendar

/**
 * Listener for geofence transition changes.
 *
 *
 * Receives geofence transition events from Location Services in the form
 * of an Intent containing the transition type and geofence id(s) that triggered
 * the event. Creates a notification as the output.
 */
class GeofenceTransitionsJobIntentService : JobIntentService() {

    /**
     * Handles incoming intents.
     *
     * @param intent sent by Location Services.
     */
    override fun onHandleWork(intent: Intent) {
        // fromIntent may give null for an intent that carries no geofencing data, and that work is
        // then dropped without logging.
        val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return
        // On error the status code becomes a readable string through getErrorMessage and is
        // logged, and no tags or notifications change.
        if (geofencingEvent.hasError()) {
            val errorMessage = getErrorMessage(this, geofencingEvent.errorCode)
            Logger.tag(logTag).info(errorMessage)
            return
        }

        // Read once per event; membership decides whether a prefixed request id gets its tag set
        // or deleted.
        val validGeofences = GeofenceHelper.getGeofenceIds()

        // Get the transition type.
        val geofenceTransition = geofencingEvent.geofenceTransition

        // Test that the reported transition was of interest.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ) {

            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            val triggeringGeofences = geofencingEvent.triggeringGeofences.orEmpty()
            // First pass changes tags only; ids without the prefix are ignored in both passes.
            for (g in triggeringGeofences) {
                if (g.requestId.startsWith(GeofenceHelper.getPrefix())) {
                    try {
                        // A prefixed id missing from the valid list has its tag deleted even on
                        // enter, so geofences no longer in the list lose their tag whatever the
                        // transition.
                        if (validGeofences.contains(g.requestId)) {
                            Logger.tag(logTag).info("Geofence (${g.requestId}) valid")

                            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                Logger.tag(logTag).info("Geofence (${g.requestId}) GEOFENCE_TRANSITION_ENTER")
                                // The tag key is the full request id with value "true", and exit
                                // deletes that same key, so the tag is present only between enter
                                // and exit.
                                OneSignal.sendTag(g.requestId, "true")
                            } else {
                                Logger.tag(logTag).info("Geofence (${g.requestId}) GEOFENCE_TRANSITION_EXIT")
                                OneSignal.deleteTag(g.requestId)
                            }
                        } else {
                            Logger.tag(logTag).info("Geofence (${g.requestId}) GEOFENCE_TRANSITION_EXIT")
                            OneSignal.deleteTag(g.requestId)
                        }
                    } catch (e: Exception)
                    {
                        // A failed tag update is skipped
                    }
                }
            }

            // Second pass, run after all tag updates, handles notifications. If a request id is
            // the prefix followed by 42, the substring is "42" and the id is 42L; a suffix that is
            // not numeric makes toLong throw, and that geofence is skipped.
            for (g in triggeringGeofences) {
                if (g.requestId.startsWith(GeofenceHelper.getPrefix())) {
                    val id = try {
                        g.requestId.substring(GeofenceHelper.getPrefix().length, g.requestId.length).toLong()
                    } catch (e: Exception)
                    {
                        // Request ids without a numeric suffix are skipped
                        null
                    }
                    if (id != null) {
                        // The same dao is passed to sendGeofenceNotification, so its preference
                        // query reads the realm that is already open here.
                        RealmHelper.runInRealm { dao ->
                            val geofence = dao.geotificationDao.findById(id)
                            if (geofence != null) {
                                // A null notification or null message counts as length 0, so only
                                // a non-empty message leads to a send; the outer branch admits
                                // only ENTER or EXIT, so one of the two branches always runs.
                                var shouldSend = false
                                var notification: GeofenceNotification? = null
                                if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                                    notification = geofence.enterNotification
                                    shouldSend = (notification?.message?.length ?: 0) > 0
                                } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                                    notification = geofence.exitNotification
                                    shouldSend = (notification?.message?.length ?: 0) > 0
                                }
                                if (shouldSend) {
                                    // notification!! cannot fail here, because shouldSend is true
                                    // only after a non-null notification was read; isEnter chooses
                                    // the "_in" or "_out" throttle key.
                                    sendGeofenceNotification(applicationContext, (application as MyApplication).appPreferences, dao, notification!!, geofence.delayHours, geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER, g.requestId)
                                }
                            }
                        }
                    }
                }
            }
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            // Get the geofences that were triggered. A single event can trigger
            // multiple geofences.
            val triggeringGeofences = geofencingEvent.triggeringGeofences.orEmpty()
            // Dwell sends no notification, but the id must still parse, so a prefixed id with a
            // suffix that is not numeric gets no tag change here, unlike in the enter/exit pass.
            for (g in triggeringGeofences) {
                if (g.requestId.startsWith(GeofenceHelper.getPrefix())) {
                    val id = try {
                        g.requestId.substring(GeofenceHelper.getPrefix().length, g.requestId.length).toLong()
                    } catch (e: Exception)
                    {
                        // Request ids without a numeric suffix are skipped
                        null
                    }
                    if (id != null) {
                        if (validGeofences.contains(g.requestId)) {
                            Logger.tag(logTag).info("Geofence Valid (${g.requestId}) GEOFENCE_TRANSITION_DWELL")
                            try {
                                // Only JSONException is caught here, while the enter/exit pass
                                // catches any Exception, so other failures propagate out of
                                // onHandleWork.
                                OneSignal.sendTag(g.requestId, "true")
                            } catch (e: JSONException) {
                                // A failed tag update is skipped
                            }
                        } else {
                            Logger.tag(logTag).info("Geofence Invalid (${g.requestId}) GEOFENCE_TRANSITION_DWELL")
                            try {
                                OneSignal.deleteTag(g.requestId)
                            } catch (e: JSONException) {
                                // A failed tag update is skipped
                            }
                        }
                    }
                }
            }
        } else {
            // Log the error.
            Logger.tag(logTag).error(getString(R.string.geofence_transition_invalid_type, geofenceTransition))
        }
    }

    companion object {
        private const val logTag = "GeofenceTrans"
        /**
         * Fixed job id passed to JobIntentService.enqueueWork, which requires every enqueue for
         * this service to use the same id.
         */
        private const val jobId = 573

        @JvmStatic
        fun getJobId(): Int {
            return jobId;
        }

        fun enqueueWork(context: Context, intent: Intent) {
            // The receiver's intent is passed on unchanged, so GeofencingEvent.fromIntent in
            // onHandleWork reads the original Location Services extras.
            enqueueWork(context, GeofenceTransitionsJobIntentService::class.java, getJobId(), intent)
        }

         /**
          * Three known status codes map to their own strings; every other code, including
          * unexpected ones, gets the generic unknown-error string.
          */
         fun getErrorMessage(context: Context, errorCode: Int): String {
            val resources = context.resources
            return when (errorCode) {
                GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE -> resources.getString(R.string.geofence_not_available)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES -> resources.getString(R.string.geofence_too_many_geofences)
                GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS -> resources.getString(R.string.geofence_too_many_pending_intents)
                else -> resources.getString(R.string.unknown_geofence_error)
            }
        }

        /**
         * Posts nothing when there is no stored app preference, when userId is 0, when the
         * throttle check fails or when NotificationFactory returns no intent. In every other case
         * it posts the notification and records the send time under a per-direction key.
         */
        fun sendGeofenceNotification(
            applicationContext: Context,
            appPreferences: AppPreferences,
            dao: AddressSaver,
            notification: GeofenceNotification,
            delayHours: Int,
            isEnter: Boolean,
            requestId : String)
        {
            // Needs dao.realm to be open; the only caller here runs it inside
            // RealmHelper.runInRealm.
            val appPreference: AppPreference? = RealmQueries.appPreferenceQuery(dao.realm).findFirst()
            if (appPreference != null) {
                val userId = appPreference.userId
                val currentTimeMs = Calendar.getInstance().timeInMillis

                // Enter and exit are throttled separately: a request id R gives the keys "R_in"
                // and "R_out".
                val key = requestId + "_" + if (isEnter) "in" else "out"
                // A result of 0 is read as never sent, which the firstOnly case below relies on.
                val lastNotified = appPreferences.getGeofenceNotificationTime(key)
                val actionId: String? = notification.actionId
                val actionUrl: String? = notification.actionUrl
                val title = notification.title
                val message = notification.message

                // A userId of 0 means no user, and nothing is sent.
                if (userId != 0L) {
                    // && binds before ||, so this sends when: firstOnly and never sent
                    // (lastNotified 0), always, or a positive delay has passed since the last
                    // send. For example, delayHours 2 gives 2 * HOUR_IN_MILLIS = 7,200,000 ms. The
                    // Long constant keeps the product Long so large delays don't overflow Int.
                    if (delayHours == GeofenceEntity.NOTIFY_TYPE.firstOnly && lastNotified == 0L || delayHours == GeofenceEntity.NOTIFY_TYPE.always || delayHours > 0 && lastNotified + delayHours * DateUtils.HOUR_IN_MILLIS < currentTimeMs) {
                        val nf = NotificationFactory
                        // When the factory returns null, nothing is posted and no timestamp is
                        // stored, so the throttle does not start.
                        val intent = nf.createIntent(applicationContext, actionUrl, actionId)
                        if (intent != null) {
                            val stackBuilder = TaskStackBuilder.create(applicationContext)
                            stackBuilder.addParentStack(AppActivity::class.java)
                            stackBuilder.addNextIntent(intent)
                            // With request code 0 and FLAG_CANCEL_CURRENT, any matching
                            // PendingIntent that already exists is cancelled and replaced by this
                            // one.
                            val resultPendingIntent = stackBuilder.getPendingIntent(
                                0,
                                PendingIntent.FLAG_CANCEL_CURRENT
                            )
                            // Notification channels exist only from Android O on, so channel setup
                            // runs only there; older versions rely on setPriority below.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                DimensionUtils.createNotificationChannel(
                                    applicationContext,
                                    "Geotification",
                                    "Geofencing",
                                    NotificationManager.IMPORTANCE_DEFAULT,
                                    true,
                                    nf.channelId,
                                    applicationContext.getString(R.string.text_default)
                                )
                            }
                            val builder = NotificationCompat.Builder(applicationContext, "Geotification")
                                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                                    .setPriority(NotificationCompat.PRIORITY_DEFAULT) // Pre-O
                                    .setWhen(System.currentTimeMillis())
                                    .setStyle(NotificationCompat.BigTextStyle())
                                    .setContentTitle(title)
                                    .setContentText(message)
                                    .setContentIntent(resultPendingIntent)
                                    .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                                    .setColor(Color.parseColor(appPreference.notificationColor))
                                    .setAutoCancel(true)
                            val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                            // The fixed notification id 0 makes each new geofence notification
                            // replace any earlier one from this code that is still showing.
                            notificationManager.notify(0, builder.build())
                            // Recorded only after notify, using a fresh clock read rather than
                            // currentTimeMs; this value is the lastNotified that later delay and
                            // firstOnly checks compare against.
                            appPreferences.setGeofenceNotificationTime(key, Calendar.getInstance().timeInMillis)
                        }
                    }
                }
            }
        }
    }
}
