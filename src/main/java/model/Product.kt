package model

import io.realm.RealmObject

/** The shop's sales hours of one day (1 = Monday … 7): open or not, and two ranges in HHmm. */
open class Product : RealmObject() {
    var id: Long = 0
    var day: Int = 1
    var isOpen: Boolean = false
    var firstOpening: Int? = null
    var firstClosing: Int? = null
    var secondOpening: Int? = null
    var secondClosing: Int? = null
}
