package model

import io.realm.RealmObject

/**
 * A category of the app. Categories without a parent are the wall's inside/outside pair; the
 * others are their children, ordered by position.
 */
open class Category : RealmObject() {
    var id: String = ""
    var title: String = ""
    var imioUrl: String = ""
    var code: String = ""
    var isActive: Boolean = true
    var parentId: String = ""
    var position: Int = 0
    private var kind: String = ""

    fun kind(): String = kind

    companion object {
        const val defaultFilter = "default"
        const val typeHidden = "hidden"
        const val typeLocked = "locked"
    }
}
