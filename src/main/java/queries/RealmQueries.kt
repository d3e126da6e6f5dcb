/*
 * Builds Realm queries over app preference records and removes invalidated objects from Realm
 * results.
 */
package queries

import io.realm.Realm
import io.realm.RealmQuery
import io.realm.RealmResults
import model.AppPreference

object RealmQueries {
    /**
     * Without appId the query covers every stored preference, so findFirst returns whichever comes
     * first; with appId it matches only that id.
     */
    fun appPreferenceQuery(realm: Realm, appId: Long? = null): RealmQuery<AppPreference> {
        val query = realm.where(AppPreference::class.java)
        return if (appId != null) query.equalTo("id", appId) else query
    }

    /** The results' elements that are still valid. */
    fun <T : io.realm.RealmObject> toList(results: RealmResults<T>): List<T> = results.filter { it.isValid }
}
