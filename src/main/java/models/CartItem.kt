package models

import io.realm.RealmList
import io.realm.RealmObject
import model.CartOption

/**
 * A cart line: a quantity of one sheet with one set of its options. The id joins the sheet id and
 * the sorted option ids, so adding the same sheet with the same options adds to the same line.
 */
open class CartItem : RealmObject() {
    var id: String = ""
    var product: Product2? = null
    var quantity: Int = 0
    var options: RealmList<CartOption> = RealmList()
}
