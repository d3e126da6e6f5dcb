/*
 * Runs ad queries on the Realm it is given; whereSheetId returns an unexecuted query the caller
 * still has to run.
 */
package database

import com.mirivia.db.entities.AdEntity
import io.realm.Realm
import io.realm.RealmQuery

class AdDao(private val realm: Realm) {
    fun whereSheetId(sheetId: String): RealmQuery<AdEntity> = realm.where(AdEntity::class.java).equalTo("sheetId", sheetId)

    fun findById(id: Long): AdEntity? = realm.where(AdEntity::class.java).equalTo("id", id).findFirst()
}
