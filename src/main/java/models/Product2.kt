package models

import com.mirivia.db.entities.SheetKind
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
    var documents: RealmList<SheetDocument> = RealmList()
    var taxonomyTags: RealmList<TaxonomyTag> = RealmList()
    var technicalSheetLinks: RealmList<TechnicalSheetLink> = RealmList()
    var translatable: Boolean = false
    var language: String? = null
    var canShowOriginal: Boolean = false
    var titleTranslations: RealmList<Translation> = RealmList()
    var descriptionTranslations: RealmList<Translation> = RealmList()
    var categoryIds: RealmList<String> = RealmList()
    var highlighted: Boolean = false
    var publicationDate: Date? = null
    /** The options a shop sheet offers; a cart line links some of them. */
    var options: RealmList<CartOption> = RealmList()
    private var completed: Boolean = false
    private var validated: Boolean = false
    private var shareable: Boolean = false
    private var audioUrl: String = ""
    private var audioTitle: String = ""
    private var audioDurationSeconds: Int = 0
    private var place: String? = null
    private var kind: String = SheetKind.default()
    private var reference: String = ""
    /** The game or quiz the action button opens (one of the type constants), or empty. */
    private var label: String = ""
    /** The action button's text. */
    private var category: String = ""
    private var suggestionsTitle: String = ""
    private var technicalSheet: TechnicalSheet? = null
    internal var addresses: RealmList<AddressItem> = RealmList()
    internal var phones: RealmList<PhoneItem> = RealmList()
    internal var emails: RealmList<EmailItem> = RealmList()
    internal var links: RealmList<WebsiteItem> = RealmList()
    private var suggestions: RealmList<Suggestion> = RealmList()
    private var items: RealmList<GameItem> = RealmList()
    private var isEnabled: Boolean = true
    private var isReadOnly: Boolean? = false
    internal var finished: Boolean? = false
    internal var savedMoveCount: Int = 0
    internal var savedImagePath: String = ""

    fun isCompleted(): Boolean = completed
    fun isValidated(): Boolean = validated
    fun isShareable(): Boolean = shareable
    fun hasDates(): Boolean = occurrences.isNotEmpty()
    fun hasNoAddresses(): Boolean = addresses.isEmpty()
    fun isInCategory(): Boolean = categoryIds.isNotEmpty()
    /** The occurrence of this id; a sheet's only occurrence when none is asked for or found. */
    fun findOccurrence(id: String?): Occurrence? = occurrences.firstOrNull { it.id == id } ?: occurrences.singleOrNull()
    fun audioUrl(): String = audioUrl
    fun audioTitle(): String = audioTitle
    fun audioDurationSeconds(): Int = audioDurationSeconds
    fun place(): String? = place
    fun kind(): String = kind
    fun reference(): String = reference
    fun label(): String = label
    fun category(): String = category
    fun suggestionsTitle(): String = suggestionsTitle
    fun techSheet(): TechnicalSheet? = technicalSheet
    fun addresses(): List<AddressItem> = addresses.sortedBy { it.index }
    fun phones(): List<PhoneItem> = phones.sortedBy { it.index }
    fun emails(): List<EmailItem> = emails.sortedBy { it.index }
    fun links(): List<WebsiteItem> = links.sortedBy { it.index }
    fun suggestions(): List<Suggestion> = suggestions
    fun items(): List<GameItem>? = items
    fun isEnabled(): Boolean = isEnabled
    fun isReadOnly(): Boolean? = isReadOnly

    /** A game's saved progress (database.ProgressDao). */
    fun isFinished(): Boolean? = finished
    fun savedMoveCount(): Int = savedMoveCount
    fun savedImagePath(): String = savedImagePath

    companion object {
        const val typeStandard = "standard"
        const val typeGallery = "gallery"
        const val typeProduct = "product"
        const val typeAppInfo = "appinfo"
        const val typeNone = "none"
        const val typeQuiz = "quiz"
        const val typeQuizAlt = "quizz"
        const val typeMemory = "memory"
        const val typePuzzle = "puzzle"
        /** The sheet types made from a category's site pages; their images are stored apart. */
        const val firstAlternateType = "imio_page"
        const val secondAlternateType = "imio_event"
        const val thirdAlternateType = "imio_news"
    }
}
