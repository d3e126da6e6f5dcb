package models

import io.realm.RealmObject
import java.util.Date

/**
 * One date of a sheet: start date and time, end date, and the times as HH:mm.
 */
open class Occurrence : RealmObject() {
    var id: String = ""
    var date: Date = Date(0)
    var endDate: Date = Date(0)
    var startTime: String? = null
    var endTime: String? = null

    /** A favourite date is stored, reminded and shown under the occurrence's id. */
    val favoriteId: String? get() = id
}
