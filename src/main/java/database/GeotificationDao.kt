/*
 * Queries stored geofence entities. Each property read builds a new query, so chaining on one
 * result never changes another.
 */
package database

import io.realm.Realm
import io.realm.RealmQuery
import model.GeofenceEntity

class GeotificationDao(private val realm: Realm) {
    val all: RealmQuery<GeofenceEntity> get() = realm.where(GeofenceEntity::class.java)

    /** The geotifications to register as geofences. */
    val allActiveAndAllowed: RealmQuery<GeofenceEntity> get() = all.equalTo("active", true).equalTo("allowed", true)

    /**
     * Returns null when no geofence has this id.
     */
    fun findById(id: Long): GeofenceEntity? = all.equalTo("id", id).findFirst()
}
