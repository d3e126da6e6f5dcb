/*
 * A ViewModel that watches every geofence record in the default Realm through an asynchronous
 * query. Whenever the results change and the preferences flag asks for a refresh, it calls
 * OneSignalHelper.removeStaleTags and GeofenceHelper.refreshGeofences. reregisterGeofences runs
 * the refresh without checking the flag. The Realm opened in init is owned here and closed in
 * onCleared.
 */
package app.geofence

import android.content.Context
import androidx.lifecycle.ViewModel
import database.AddressSaver
import app.helpers.OneSignalHelper
import com.mirivia.app720.MyApplication
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.LocationServices
import model.GeofenceEntity
import io.realm.OrderedCollectionChangeSet
import io.realm.Realm
import io.realm.RealmResults

class GeofenceManager(private val appContext: Context) : ViewModel() {
    private var geotifications: RealmResults<GeofenceEntity>
    private val dao: AddressSaver
    private var geofencingClient: GeofencingClient


    init {
        dao = AddressSaver(Realm.getDefaultInstance())
        geofencingClient = LocationServices.getGeofencingClient(appContext.applicationContext)

        geotifications = dao
                .geotificationDao
                .all
                .findAllAsync()

        // Realm calls this once the asynchronous query first loads and again after each later
        // change to the results.
        geotifications.addChangeListener{ realmResults: RealmResults<GeofenceEntity>, changeSet: OrderedCollectionChangeSet ->
            onGeotificationsChanged(realmResults, changeSet)}
    }


    private fun onGeotificationsChanged(realmResults: RealmResults<GeofenceEntity>, changeSet: OrderedCollectionChangeSet?) {
        val appPreferences = (appContext.applicationContext as MyApplication).appPreferences
        // Changes made while the flag is false do not re-register geofences.
        if (appPreferences.isNeedRefreshGeofences()) {
            OneSignalHelper.removeStaleTags()
            GeofenceHelper.refreshGeofences(appContext, geofencingClient, appPreferences)
        }
    }


    override fun onCleared() {
        super.onCleared()
        // Listeners are detached before the Realm is closed, because the results belong to that
        // instance.
        geotifications.removeAllChangeListeners()
        dao.realm.close()
    }

    fun reregisterGeofences() {
        GeofenceHelper.refreshGeofences(appContext, geofencingClient, (appContext.applicationContext as MyApplication).appPreferences)
    }

}
