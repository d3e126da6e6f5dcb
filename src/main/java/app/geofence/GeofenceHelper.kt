/*
 * Registers circular geofences, built from the active and allowed records in the Realm store, with
 * a GeofencingClient and tracks the registered request ids in AppPreferences. refreshGeofences is
 * the entry point: if ids were recorded earlier, it removes them first and only adds the current
 * set from the removal callback; otherwise it adds directly. A successful add stores the new ids
 * and clears the need-refresh flag. A failed remove or add leaves the flag as it was, so
 * GeofenceManager's next change callback tries again.
 */
package app.geofence

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import app.helpers.RealmHelper
import app.res.AppPreferences
import com.mirivia.app720.app.features.geofence.GeofenceBroadcastReceiver
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.tasks.Task
import logging.Logger
import extensions.hasLocationPermission

object GeofenceHelper {

    private val TAG = "GeofenceHelper"

    /**
     * Each request id is this prefix joined to a record id, so a record with id 42 becomes
     * "Geotification_42".
     */
    private val GEOTIFICATION_PREFIX = "Geotification_"

    /**
     * Exposes the same prefix that loadGeofences and getGeofenceIds use to build request ids.
     */
    fun getPrefix() = GEOTIFICATION_PREFIX


    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same broadcast
     * PendingIntent for GeofenceBroadcastReceiver, so repeated adds share one intent.
     */
    private fun createGeofencePendingIntent(context: Context) : PendingIntent {
        return PendingIntent.getBroadcast(
                context, 0, Intent(context, GeofenceBroadcastReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * INITIAL_TRIGGER_DWELL means a device already inside a fence at registration is reported only
     * after it has stayed for the loitering delay, not with an immediate enter event.
     */
    private fun buildGeofencingRequest(geofences: List<Geofence>) : GeofencingRequest {
        return GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL)
                .addGeofences(geofences)
                .build()
    }

    /**
     * The stored ids let the next refresh remove exactly this set; on failure the preferences stay
     * untouched.
     */
    private fun onAddGeofencesComplete(appPreferences: AppPreferences, newGeofencesIds: ArrayList<String>, task: Task<Void>){
        if (task.isSuccessful) {
            appPreferences.setLastGeofencesAdded(newGeofencesIds)
            appPreferences.setNeedRefreshGeofences(false)
            Logger.tag(TAG).info("Geofences ont été ajoutés")
        } else {
            Logger.tag(TAG).error(task.exception)
            Logger.tag(TAG).warn("Geofences n'ont pas été ajoutés")
        }
    }

    /**
     * The permission check is in refreshGeofences, which is how this object reaches addGeofences,
     * so any other caller must hold location permission itself.
     */
    @SuppressLint("MissingPermission")
    fun addGeofences(context: Context, geofencingClient: GeofencingClient, geofences: List<Geofence>, appPreferences: AppPreferences) {
        // The ids are captured before the asynchronous call so that the completion handler records
        // the set that was actually requested.
        val newGeofencesIds = geofences.map { it.requestId } as ArrayList<String>
        Logger.tag(TAG).log("newGeofencesIds : $newGeofencesIds")
        geofencingClient.addGeofences(buildGeofencingRequest(geofences), createGeofencePendingIntent(context))
                .addOnCompleteListener {
                    onAddGeofencesComplete(appPreferences, newGeofencesIds, it)
                }
    }

    /**
     * Second stage of a refresh with old ids: after a successful removal the stored ids are
     * cleared, then the new list is added, or the flag is cleared when there is nothing to add. On
     * failure the stored ids and flag stay and no new geofences are added.
     */
    private fun onRemoveGeofencesComplete(appPreferences: AppPreferences, geofences: List<Geofence>, context: Context, geofencingClient: GeofencingClient, task: Task<Void>){
        if (task.isSuccessful) {
            appPreferences.setLastGeofencesAdded(null)
            Logger.tag(TAG).info("Les geofences ont été supprimé")

            if (geofences.isNotEmpty()) {
                addGeofences(context, geofencingClient, geofences, appPreferences)
            } else {
                appPreferences.setNeedRefreshGeofences(false)
            }

        } else {
            Logger.tag(TAG).warn("Les geofences n'ont pas été supprimé")
        }
    }

    fun refreshGeofences(context: Context, geofencingClient: GeofencingClient, appPreferences: AppPreferences) {
        // Below API 23 location permission is granted at install time, so no runtime check is
        // needed; without permission the method does nothing and the flag is unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.hasLocationPermission()) {
            val lastGeofencesIdsAdded = appPreferences.getLastGeofencesAdded()

            Logger.tag(TAG).info("lastGeofencesIdsAdded : $lastGeofencesIdsAdded")

            val geofences = loadGeofences()

            Logger.tag(TAG).info("geofences : $geofences")

            // Chaining the add inside the removal callback keeps the old registration from being
            // removed after the new one. If old ids exist, removal comes first; if only new
            // geofences exist, they are added directly; if neither exists, only the flag is
            // cleared.
            when {
                lastGeofencesIdsAdded.isNotEmpty() -> {
                    geofencingClient.removeGeofences(lastGeofencesIdsAdded)
                            .addOnCompleteListener { onRemoveGeofencesComplete(appPreferences, geofences, context, geofencingClient, it) }
                }
                geofences.isNotEmpty() -> {
                    addGeofences(context, geofencingClient, geofences, appPreferences)
                }
                else -> {
                    appPreferences.setNeedRefreshGeofences(false)
                }
            }
        }
    }

    private fun loadGeofences(): MutableList<Geofence> {
        val geofences = ArrayList<Geofence>()

        // Each fence never expires, reports enter, exit and dwell, and uses a loitering delay of
        // 60 * 1000 ms, so dwell fires after 60 seconds inside.
        RealmHelper.runInRealm { dao ->
            dao.geotificationDao
                    .allActiveAndAllowed
                    .findAll()
                    .toList()
                    .forEach { geotification ->

                        val geofence = Geofence.Builder()
                                .setRequestId(getPrefix() + geotification.id)
                                .setCircularRegion(geotification.latitude, geotification.longitude, geotification.radius)
                                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER or Geofence.GEOFENCE_TRANSITION_EXIT or Geofence.GEOFENCE_TRANSITION_DWELL)
                                .setLoiteringDelay(60 * 1000)
                                .build()

                        geofences.add(geofence)
                    }
        }

        return geofences
    }

    /**
     * Runs the same query and builds ids the same way as loadGeofences, but returns only the ids;
     * the list is empty when no record matches.
     */
    fun getGeofenceIds() : List<String> {
        val geofenceIds = ArrayList<String>()
        RealmHelper.runInRealm { dao ->
            dao.geotificationDao
                    .allActiveAndAllowed
                    .findAll()
                    .toList()
                    .forEach { geotification ->
                        geofenceIds.add(getPrefix() + geotification.id)
                    }
        }
        return geofenceIds
    }

}
