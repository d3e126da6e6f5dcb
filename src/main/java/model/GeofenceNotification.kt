package model

import io.realm.RealmObject

/** The notification of a geotification's transition, and the action that it opens. */
open class GeofenceNotification : RealmObject() {
    var title: String? = null
    var message: String? = null
    var actionId: String? = null
    var actionUrl: String? = null
}
