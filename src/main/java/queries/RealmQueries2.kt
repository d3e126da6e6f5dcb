package queries

import io.realm.RealmResults

object RealmQueries2 {
    /** The results' elements that are still valid. */
    fun <T : io.realm.RealmObject> toList(results: RealmResults<T>): List<T> = results.filter { it.isValid }
}
