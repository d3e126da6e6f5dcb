package model

import io.realm.RealmList
import io.realm.RealmObject

/** One option that a sheet offers (for example size L), as the sheet and the cart lines link it. */
open class CartOption : RealmObject() {
    var id: Long = 0
    var optionValue: OptionValue? = null
}

/** The option's value: its name, the category it belongs to (first variation) and its extra price. */
open class OptionValue : RealmObject() {
    var translation: OptionText? = null
    var variations: RealmList<OptionVariation>? = RealmList()
    var price: Float = 0f
}

/** The category of an option value (for example "Taille"). */
open class OptionVariation : RealmObject() {
    var translation: OptionText? = null
}

open class OptionText : RealmObject() {
    var name: String = ""
}
