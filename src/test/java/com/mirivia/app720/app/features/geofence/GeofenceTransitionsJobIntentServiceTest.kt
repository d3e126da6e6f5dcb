/*
 * Drives the geofence path end to end. A user is logged in through the shop's login form, Location
 * Services intents are built by hand, and the job service's work method is run directly to see
 * which notifications get posted and which tags are sent. transition builds the intent, and handIn
 * clears the tray, runs a fresh service on the intent and returns what was posted. geofenceTags
 * reads back the tags kept by the OneSignalTags shadow. Because the tray is cleared on every
 * handIn, each list it returns holds only that call's notifications.
 */
package com.mirivia.app720.app.features.geofence

import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofenceStatusCodes
import app.sheet.SheetFragment
import com.mirivia.app720.MyApplication
import com.mirivia.lessines.R
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.OneSignalTags
import com.mirivia.app720.TestApp
import model.AppPreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import services.CheckoutService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [OneSignalTags::class])
class GeofenceTransitionsJobIntentServiceTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    /**
     * Read through the rule on every use, since the rule's server can be replaced during a test.
     */
    private val server get() = rule.server
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun start() {
        // The tags and send count are read from OneSignalTags itself rather than from an instance,
        // so they are reset before each test.
        OneSignalTags.reset()
        // A user logged in through the cart: notifications are for users only.
        val activity = TestApp.installAndOpen()
        CheckoutService.openShop(activity)
        TestApp.waitUntil { activity.findViewById<View>(R.id.textViewLogin)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.textViewLogin).performClick()
        TestApp.waitUntil { activity.findViewById<View>(R.id.buttonLogin) != null }
        activity.findViewById<EditText>(R.id.editTextEmail).setText("demo@example.org")
        activity.findViewById<EditText>(R.id.editTextPassword).setText("demo1234")
        activity.findViewById<View>(R.id.buttonLogin).performClick()
        TestApp.waitUntil { activity.findViewById<View>(R.id.buttonLogin) == null }
    }

    /**
     * Sorting makes the list comparable with assertEquals whatever the order of the JSON keys.
     */
    private fun geofenceTags() = OneSignalTags.tags.keys().asSequence().filter { it.startsWith("Geotification_") }.sorted().toList()

    /** The intent that Location Services send to the geofences' PendingIntent. */
    private fun transition(type: Int, vararg ids: Long, error: Int? = null) = Intent()
        .putExtra("com.google.android.location.intent.extra.transition", type)
        .putExtra("com.google.android.location.intent.extra.geofence_list", ArrayList(ids.map { id ->
            val geofence = Geofence.Builder().setRequestId("Geotification_$id").setCircularRegion(50.7, 3.8, 100f)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(type).setLoiteringDelay(0).build()
            // Each geofence is flattened into a byte array through a Parcel, the form in which
            // this list extra carries it. The bytes are taken before recycle hands the parcel
            // back.
            Parcel.obtain().run { (geofence as Parcelable).writeToParcel(this, 0); marshall().also { recycle() } }
        }))
        .apply { if (error != null) putExtra("gms_error_code", error) }

    /** Runs the work that the receiver enqueues, as the job scheduler does; returns the notifications posted. */
    private fun handIn(intent: Intent): List<Notification> {
        // Clearing first means the returned list holds only what this call posted.
        notifications.cancelAll()
        // A new service instance per call, so no state is carried between events in the service
        // object.
        val service = Robolectric.buildService(GeofenceTransitionsJobIntentService::class.java).create().get()
        // onHandleWork is not public, so it is reached by reflection and runs synchronously on the
        // test thread instead of through the job scheduler.
        GeofenceTransitionsJobIntentService::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, intent)
        return shadowOf(notifications).allNotifications
    }

    @Test
    fun enteringAGeotificationTagsTheUserAndPostsItsNotification() {
        val intent = transition(Geofence.GEOFENCE_TRANSITION_ENTER, 1)
        GeofenceBroadcastReceiver().onReceive(app, intent)
        // The receiver posts nothing itself; it only enqueues work under the service's job id.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(GeofenceTransitionsJobIntentService.getJobId()))

        val posted = handIn(intent).single()
        assertEquals("Grand-Place", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Bienvenue sur la Grand-Place de Lessines !", posted.extras.getString(Notification.EXTRA_TEXT))
        val opened = shadowOf(posted.contentIntent).savedIntents.last()
        assertEquals("s2", opened.getStringExtra("actionId"))
        // Entering sets the geofence's tag to the string "true".
        assertEquals("true", OneSignalTags.tags.getString("Geotification_1"))
        // Opening it shows the sheet of its action.
        val screen = Robolectric.buildActivity(AppActivity::class.java, opened).setup()
        // The content intent opens AppActivity with the action id s2, which must end on a
        // SheetFragment titled with that action.
        TestApp.waitUntil {
            screen.get().supportFragmentManager.findFragmentById(R.id.fragment_container) is SheetFragment &&
                screen.get().findViewById<TextView>(R.id.textViewTitle).text.toString() == "Marché de Noël"
        }
        screen.pause().stop().destroy()
    }

    @Test
    fun notificationsFollowTheirDelayAndOtherEventsOnlyTag() {
        val enter = Geofence.GEOFENCE_TRANSITION_ENTER
        val exit = Geofence.GEOFENCE_TRANSITION_EXIT
        // Posted or not, in turn: first only (1), always (3), every 2 hours (2, on exit).
        val posts = listOf(transition(enter, 1), transition(enter, 1), transition(enter, 3), transition(enter, 3),
            transition(exit, 2), transition(exit, 2)).map { handIn(it).size }
        // Traced: geofence 1 posts on its first enter only, and 3 posts on every enter. Geofence 2
        // posts on its first exit and is held back on the second, within its 2-hour delay.
        assertEquals(listOf(1, 0, 1, 1, 1, 0), posts)
        // Moving the last exit time of geofence 2 back by 3 × 3600 × 1000 = 10,800,000 ms (3
        // hours) puts it past the 2-hour delay, so the next exit posts again.
        app.appPreferences.setGeofenceNotificationTime("Geotification_2_out", System.currentTimeMillis() - 3 * 3600 * 1000)
        assertEquals("Merci de votre visite !", handIn(transition(exit, 2)).single().extras.getString(Notification.EXTRA_TEXT))
        handIn(transition(exit, 1))
        // Exits remove tags: after leaving 1 and 2, only the tag set by entering 3 is left.
        assertEquals(listOf("Geotification_3"), geofenceTags())

        // Dwell sets the tag of a registered geofence and removes that of another; no notification.
        OneSignalTags.tags.put("Geotification_4", "true")
        // A tag for geofence 4 is put in by hand just before, so the dwell event has one to remove
        // while it sets the tag of 2.
        assertEquals(0, handIn(transition(Geofence.GEOFENCE_TRANSITION_DWELL, 2, 4)).size)
        assertEquals(listOf("Geotification_2", "Geotification_3"), geofenceTags())

        // An error event is dropped and its message logged.
        val sends = OneSignalTags.sends
        assertEquals(0, handIn(transition(enter, 3, error = GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE)).size)
        // An unchanged send count shows that no tag was sent or removed for the failed event.
        assertEquals(sends, OneSignalTags.sends)
        assertTrue(ShadowLog.getLogsForTag("GeofenceTrans").any { it.msg == "Le service de géorepérage n'est pas disponible." })

        // Without a user no notification is posted.
        app.appGraph().realm.executeTransaction { it.where(AppPreference::class.java).findFirst()!!.userId = 0 }
        // Just before, the stored preference's userId was set to 0, which stands for no logged-in
        // user.
        assertEquals(0, handIn(transition(enter, 3)).size)
    }
}
