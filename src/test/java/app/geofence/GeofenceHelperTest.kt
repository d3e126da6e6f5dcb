/*
 * Robolectric tests for the way geotifications become geofences. The first test opens the app with
 * no Location Services and reads GeofenceHelper's log, the stored ids and the refresh flag. The
 * second hands refreshGeofences a fake client that records each call and answers according to its
 * ok switch. Between refreshes it changes the Realm data and checks which ids stay stored and when
 * the flag is cleared.
 */
package app.geofence

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.mirivia.app720.MyApplication
import com.mirivia.app720.TestApp
import com.mirivia.app720.app.features.geofence.GeofenceBroadcastReceiver
import model.GeofenceEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class GeofenceHelperTest {
    /**
     * The rule supplies the stub server the installed app reads from.
     */
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server
    private val app get() = RuntimeEnvironment.getApplication() as MyApplication
    private val settings get() = app.appPreferences
    /**
     * The messages GeofenceHelper has logged so far, in order.
     */
    private fun logs() = ShadowLog.getLogsForTag("GeofenceHelper").map { it.msg }

    @Before
    fun start() {
        // Every test starts with location permission; the last test denies it partway through.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @Test
    fun theStartHandsTheActiveGeotificationsToLocationServices() {
        val activity = TestApp.installAndOpen()
        // Waits for the failure message, which shows that registration was tried and finished.
        TestApp.waitUntil { "Geofences n'ont pas été ajoutés" in logs() }
        assertTrue("newGeofencesIds : [Geotification_1, Geotification_2, Geotification_3]" in logs())
        // FLAG_NO_CREATE returns null when no matching intent exists, so a non-null result shows
        // the helper built the receiver's intent.
        assertNotNull(PendingIntent.getBroadcast(app, 0, Intent(app, GeofenceBroadcastReceiver::class.java), PendingIntent.FLAG_NO_CREATE))
        // Location Services are absent: the failure keeps the refresh flag for a later try.
        assertTrue(settings.isNeedRefreshGeofences())
        assertEquals(emptyList<String>(), settings.getLastGeofencesAdded())

        // A change of the geotifications registers them again while the flag is set.
        activity.dao.realm.executeTransaction { activity.dao.geotificationDao.findById(3)!!.active = false }
        TestApp.waitUntil { "newGeofencesIds : [Geotification_1, Geotification_2]" in logs() }
    }

    /** Location Services as the test hands them in: it records the calls and answers success or failure. */
    private class LocationServicesAnswer(context: Context) : GeofencingClient(context) {
        var ok = true
        val calls = ArrayList<String>()
        /**
         * Already-completed tasks, so listeners run without any real service.
         */
        private fun answer(): Task<Void> = if (ok) Tasks.forResult(null) else Tasks.forException(IllegalStateException("refused"))

        override fun addGeofences(request: GeofencingRequest, intent: PendingIntent): Task<Void> =
            answer().also { calls.add("add " + ids(request.geofences.map { it.requestId })) }

        override fun removeGeofences(ids: List<String>): Task<Void> = answer().also { calls.add("remove " + ids(ids)) }

        /**
         * Drops the prefix and sorts the ids, so the recorded call does not depend on their order.
         */
        private fun ids(requestIds: List<String>) = requestIds.map { it.removePrefix("Geotification_") }.sorted()
    }

    @Test
    fun storedIdsAndTheRefreshFlagFollowTheAnswers() {
        val activity = TestApp.installAndOpen()
        val client = LocationServicesAnswer(app)
        fun refresh(ok: Boolean) {
            client.ok = ok
            // The flag is set before each run, so the helper always has a refresh to do.
            settings.setNeedRefreshGeofences(true)
            GeofenceHelper.refreshGeofences(app, client, settings)
            TestApp.waitUntil { true }
        }
        refresh(true)
        assertEquals(setOf("Geotification_1", "Geotification_2", "Geotification_3"), settings.getLastGeofencesAdded().toSet())
        assertEquals(false, settings.isNeedRefreshGeofences())

        // Registered fences are removed first; a refused removal keeps them and the flag.
        activity.dao.realm.executeTransaction { r -> r.where(GeofenceEntity::class.java).findAll().forEach { it.allowed = it.id == 2L } }
        // This refused run records "remove [1, 2, 3]" and no add, because the failure stops the
        // refresh before registering.
        refresh(false)
        assertEquals(3, settings.getLastGeofencesAdded().size)
        assertTrue(settings.isNeedRefreshGeofences())
        refresh(true)
        assertEquals(listOf("Geotification_2"), settings.getLastGeofencesAdded())
        assertEquals(false, settings.isNeedRefreshGeofences())

        // With nothing left to register the refresh ends after the removal; without permission nothing runs.
        activity.dao.realm.executeTransaction { activity.dao.geotificationDao.findById(2)!!.active = false }
        // Only "remove [2]" is recorded and the stored list becomes empty.
        refresh(true)
        assertEquals(emptyList<String>(), settings.getLastGeofencesAdded())
        assertEquals(false, settings.isNeedRefreshGeofences())
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Without permission no call is made and the flag stays set, which is why the list below
        // ends after five calls.
        refresh(true)
        assertTrue(settings.isNeedRefreshGeofences())
        assertEquals(listOf("add [1, 2, 3]", "remove [1, 2, 3]", "remove [1, 2, 3]", "add [2]", "remove [2]"), client.calls)
    }
}
