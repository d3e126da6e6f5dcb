package models

import io.realm.RealmObject

/** An item of a game sheet: it names the content (model.ImageContent for a memory) by its id. */
open class GameItem : RealmObject() {
    private var contentId: String = ""

    fun contentId(): String = contentId
}
