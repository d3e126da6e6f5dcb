/*
 * Builds an untyped Realm query that filters any model class, passed at runtime, by product id and
 * content id. The cast only satisfies the type bound of where, so clazz must be a Realm model that
 * has both productId and contentId fields.
 */
package storage

import io.realm.Realm
import io.realm.RealmQuery

object QueryHelper {
    /** The content of a sheet's item: the records of clazz with this productId and contentId. */
    @Suppress("UNCHECKED_CAST")
    fun query(realm: Realm, clazz: Class<*>, productId: String, contentId: String): RealmQuery<*> =
        realm.where(clazz as Class<Any>).equalTo("productId", productId).equalTo("contentId", contentId)
}
