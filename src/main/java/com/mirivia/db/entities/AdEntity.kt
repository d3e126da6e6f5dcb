/*
 * Declares the Realm-stored ad record, which AdDao finds by sheetId or id, and the default
 * sheet-kind value.
 */
package com.mirivia.db.entities

import io.realm.RealmObject

/** An ad of the app shown over a sheet: an image with a title. */
open class AdEntity : RealmObject() {
    var id: Long = 0
    var sheetId: String = ""
    var title: String = ""
    var imageUrl: String = ""
}

/** The kinds of sheet; a sheet of another kind shows its reference with a label. */
object SheetKind {
    fun default(): String = "default"
}
