package models

import com.mirivia.db.entities.SheetPhoto
import entity.AddressItem
import entity.EmailItem
import entity.PhoneItem
import entity.WebsiteItem
import io.realm.RealmList
import io.realm.RealmObject
import model.CartOption
import model.Translation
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
    var translatable: Boolean = false
    var language: String? = null
    var canShowOriginal: Boolean = false
    var titleTranslations: RealmList<Translation> = RealmList()
    var descriptionTranslations: RealmList<Translation> = RealmList()
    var contacts: RealmList<SheetContact> = RealmList()

    fun addresses(): List<AddressItem> = contacts.filter { it.kind == SheetContact.address }.map {
        AddressItem(it.value, it.city, it.country, it.latitude, it.longitude, it.street, it.street2, it.box, it.postalCode, it.index)
    }

    fun phones(): List<PhoneItem> = contacts.filter { it.kind == SheetContact.phone }.map { PhoneItem(it.label, it.value, it.index) }

    fun emails(): List<EmailItem> = contacts.filter { it.kind == SheetContact.email }.map { EmailItem(it.label, it.value, it.index) }

    fun links(): List<WebsiteItem> = contacts.filter { it.kind == SheetContact.website }.map { WebsiteItem(it.label, it.value, it.index) }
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
