package model

import io.realm.RealmObject
import java.util.Date

/** An order of the logged-in user, as the app's content brings the order history. */
open class Order : RealmObject() {
    var id: Long = 0
    var date: Date? = null
    var total: Float = 0f
}
