package models

import io.realm.RealmList
import io.realm.RealmObject

/** A file of a sheet (a PDF, an audio file...); its local copy is a MediaFile of documentType. */
open class SheetDocument : RealmObject() {
    var id: String = ""
    var title: String = ""
    var url: String = ""
}

/** A taxonomy (theme, activity type...) whose tags sheets carry, shown in position order. */
open class Taxonomy : RealmObject() {
    var id: Int = 0
    var position: Int = 0
}

/** A tag of a sheet; color 1 to 5 picks a colour of the app's palette, anything else is grey. */
open class TaxonomyTag : RealmObject() {
    var taxonomyId: Int = 0
    var position: Int = 0
    var color: Int = 0
    var name: String = ""
}

/** The address of a product's technical sheet PDF. */
open class TechnicalSheetLink : RealmObject() {
    var url: String = ""
}

/** A product's technical sheet: its rows of characteristics. */
open class TechnicalSheet : RealmObject() {
    private var items: RealmList<TechnicalSheetItem> = RealmList()

    fun items(): List<Any> = items
}

open class TechnicalSheetItem : RealmObject() {
    var label: String = ""
    var value: String = ""
}

/** A sheet suggested by another, by id. */
open class Suggestion : RealmObject() {
    private var sheetId: String = ""

    fun product(): Product2? = realm?.where(Product2::class.java)?.equalTo("id", sheetId)?.findFirst()
}
