/*
 * Keeps the shopping cart as CartItem rows, one per sheet and set of options, keyed by itemId so
 * that the same sheet with the same options always lands on one line. addOptions and clear write,
 * so they run inside the caller's transaction. getActiveAndAllowed gives the query that lists the
 * cart.
 */
package database

import io.realm.Realm
import io.realm.RealmQuery
import models.CartItem
import models.Product2

class CartItemDao(private val realm: Realm) {
    /** The lines whose sheet still exists (active) with a quantity above 0 (allowed). */
    fun getActiveAndAllowed(): RealmQuery<CartItem> =
        realm.where(CartItem::class.java).isNotNull("product").greaterThan("quantity", 0)

    /**
     * Inside a transaction: changes by quantityDelta the line of this sheet with exactly these
     * options (ids of the sheet's options), making it when missing and deleting it at 0.
     */
    fun addOptions(sheetId: String, quantityDelta: Int, optionIds: List<Long>) {
        // The options are sorted for the key, so [3,1] and [1,3] both give "S1:1,3", and no
        // options gives "S1:".
        val id = itemId(sheetId, optionIds)
        val item = realm.where(CartItem::class.java).equalTo("id", id).findFirst()
        // Example: a line holding 2 with a delta of -3 gives -1, so the line is deleted. No line
        // with a delta of 1 creates one holding 1.
        val quantity = (item?.quantity ?: 0) + quantityDelta
        if (item != null) {
            if (quantity > 0) item.quantity = quantity else item.deleteFromRealm()
        } else if (quantity > 0) {
            // An unknown sheet throws here, so no line is created for it.
            val product = realm.where(Product2::class.java).equalTo("id", sheetId).findFirst()
                ?: throw IllegalArgumentException("No sheet $sheetId")
            realm.copyToRealmOrUpdate(CartItem().also {
                it.id = id
                it.product = product
                it.quantity = quantity
                // Only the sheet's own options whose ids are listed are attached, while the line's
                // id is built from all the given ids.
                it.options.addAll(product.options.filter { option -> option.id in optionIds })
            })
        }
    }

    /** Inside a transaction: empties the cart. */
    fun clear() {
        realm.where(CartItem::class.java).findAll().deleteAllFromRealm()
    }

    companion object {
        /** A cart line's id: its sheet and its options. */
        fun itemId(sheetId: String, optionIds: List<Long>) = sheetId + ":" + optionIds.sorted().joinToString(",")
    }
}
