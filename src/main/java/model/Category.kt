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
    /** The code the user gave that opened this category, remembered for the next time. */
    var code: String = ""
    /** The code that opens a locked category. */
    var accessCode: String = ""
    /** For an IMIO sub-category, the page address saved when it was last opened. */
    var savedUrl: String = ""
    var isActive: Boolean = true
    var parentId: String = ""
    var position: Int = 0
    /** The form this category opens instead of its content, if any. */
    var form: Form? = null
    internal var kind: String = ""

    fun kind(): String = kind

    companion object {
        const val defaultFilter = "default"
        const val typeHidden = "hidden"
        const val typeLocked = "locked"

        /** The groups of IMIO page layouts: each decides how ImioManager stores a page. */
        fun documentCategory() = "document"
        fun listingCategory() = "listing"
        fun viewCategory() = "view"
        fun directoryCategory() = "directory"
    }
}
