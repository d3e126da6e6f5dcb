package models

import com.mirivia.db.entities.SheetPhoto
import io.realm.RealmList
import io.realm.RealmObject
import java.util.Date

/**
 * A sheet: an event, a place, a product, a game... of one or more categories.
 */
open class Product2 : RealmObject() {
    var id: String = ""
    var type: String = ""
    var name: String = ""
    var description: String = ""
    var price: Float? = null
    var occurrences: RealmList<Occurrence> = RealmList()
    var images: RealmList<SheetPhoto> = RealmList()
    var categoryIds: RealmList<String> = RealmList()
    var highlighted: Boolean = false
    var publicationDate: Date? = null
    private var label: String = ""
    private var items: RealmList<GameItem> = RealmList()
    private var isEnabled: Boolean = true
    private var isReadOnly: Boolean? = false
    internal var finished: Boolean? = false
    internal var savedMoveCount: Int = 0
    internal var savedImagePath: String = ""

    /** The action of the sheet's button: a game (typeMemory...) or typeNone. */
    fun label(): String = label
    fun items(): List<GameItem>? = items
    fun isEnabled(): Boolean = isEnabled
    fun isReadOnly(): Boolean? = isReadOnly

    /** A game's saved progress (database.ProgressDao). */
    fun isFinished(): Boolean? = finished
    fun savedMoveCount(): Int = savedMoveCount
    fun savedImagePath(): String = savedImagePath

    companion object {
        const val typeMemory = "memory"
    }
}
