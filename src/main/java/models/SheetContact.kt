package models

import io.realm.RealmObject

/** One contact line of a sheet: a phone, e-mail, website or address (the address fields only then). */
open class SheetContact : RealmObject() {
    var kind: String = ""
    var label: String = ""
    /** The number, e-mail, address or the address's plain text. */
    var value: String = ""
    var index: Int = 0
    var city: String = ""
    var country: String = ""
    var latitude: Double? = null
    var longitude: Double? = null
    var street: String = ""
    var street2: String = ""
    var box: String = ""
    var postalCode: String = ""

    companion object {
        const val phone = "phone"
        const val email = "email"
        const val website = "website"
        const val address = "address"
    }
}
