package model

import io.realm.RealmObject

/**
 * A geotification: a circular area (metres around a point) that notifies the user on entering or
 * leaving it, at most once every delayHours hours (or as NOTIFY_TYPE says). Only the active and
 * allowed ones are registered.
 */
open class GeofenceEntity : RealmObject() {
    var id: Long = 0
    var latitude: Double = 0.0
    var longitude: Double = 0.0
    var radius: Float = 0f
    var active: Boolean = false
    var allowed: Boolean = false
    var enterNotification: GeofenceNotification? = null
    var exitNotification: GeofenceNotification? = null
    var delayHours: Int = NOTIFY_TYPE.firstOnly

    /** delayHours values that are not a number of hours. */
    object NOTIFY_TYPE {
        const val firstOnly = 0
        const val always = -1
    }
}
