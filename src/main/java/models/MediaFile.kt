package models

import io.realm.RealmObject

/**
 * A file that the app's content names (a sheet's image or document), kept in app storage: it is
 * downloaded from its url to path.
 */
open class MediaFile : RealmObject() {
    var id: String = ""
    var appId: Int = 0
    var type: String = ""
    var sheetId: String = ""
    var fileId: String = ""
    var name: String = ""
    var url: String = ""
    var path: String = ""
    var downloaded: Boolean = false

    companion object {
        const val defaultImageType = "image"
        const val alternateImageType = "image_alternate"
        const val documentType = "document"
    }
}
