/*
 * Reads stored orders, either as a query over all of them or as their count.
 */
package database

import io.realm.Realm
import io.realm.RealmQuery
import model.Order

class OrderDao(private val realm: Realm) {
    fun query(): RealmQuery<Order> = realm.where(Order::class.java)

    fun count(): Long = query().count()
}
