package model

import io.realm.RealmObject

/**
 * The user of an app, with the address used for deliveries.
 */
open class AddressRecord : RealmObject() {
    var id: Long = 0
    var appId: Long = 0
    var email: String? = null
    var street: String = ""
    var street2: String = ""
    var postalCode: String = ""
    var locality: String = ""
    var country: String = ""
    var phoneNumber: String = ""
    var houseDetails: String = ""
    var deliveryDetails: String = ""
}
