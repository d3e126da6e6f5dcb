/*
 * Contact details stored inside a sheet as Realm objects. Every property has a default, which
 * gives the no-argument constructor Realm needs.
 */
package entity

import io.realm.RealmObject

/** An address of a sheet; coordinates when known. Stored in the sheet, hence a RealmObject. */
open class AddressItem(
    var plainText: String = "",
    var city: String = "",
    var country: String = "",
    var latitude: Double? = null,
    var longitude: Double? = null,
    var street: String = "",
    var street2: String = "",
    var box: String = "",
    var postalCode: String = "",
    var index: Int = 0
) : RealmObject() {
    /** The address as written, else built from its parts; null when it has none. */
    fun getValue(): String? = plainText.ifBlank {
        // Example: street "Main St 1" with box "2", postal code "1000" and city "Town" give the
        // lines "Main St 1 2" and "1000 Town". A blank street2 and country add no line.
        listOf(listOf(street, box).filter { it.isNotBlank() }.joinToString(" "), street2,
            listOf(postalCode, city).filter { it.isNotBlank() }.joinToString(" "), country)
            .filter { it.isNotBlank() }.joinToString("\n")
    }.ifBlank { null }
}

open class EmailItem(var label: String = "", var email: String = "", var index: Int = 0) : RealmObject()

open class PhoneItem(var label: String = "", var number: String = "", var index: Int = 0) : RealmObject()

open class WebsiteItem(var label: String = "", var url: String = "", var index: Int = 0) : RealmObject()
