package model

import io.realm.RealmObject

/** An image of a game sheet: served at url, stored at path once downloaded (app.memory.MemoryImages). */
open class ImageContent : RealmObject() {
    var id: String = ""
    var productId: String = ""
    var contentId: String = ""
    var url: String = ""
    var path: String = ""

    fun imagePath(): String = path

    companion object {
        fun modelClass(): Class<ImageContent> = ImageContent::class.java
    }
}
