package models

import com.mirivia.db.entities.SheetPhoto
import io.realm.RealmList
import io.realm.RealmObject
import model.CartOption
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
    /** The options a shop sheet offers; a cart line links some of them. */
    var options: RealmList<CartOption> = RealmList()
    private var reference: String = ""

    fun reference(): String = reference
}
