/*
 * Writes a game sheet's progress onto its Product2 row, found by id; an unknown id leaves
 * everything unchanged.
 */
package database

import io.realm.Realm
import models.Product2

/** A game sheet's saved progress: move count, won state, board picture. Call inside a transaction. */
class ProgressDao(private val realm: Realm) {
    private fun sheet(sheetId: String): Product2? = realm.where(Product2::class.java).equalTo("id", sheetId).findFirst()

    fun setImagePath(sheetId: String, path: String) {
        sheet(sheetId)?.savedImagePath = path
    }

    fun setMoveCount(sheetId: String, count: Int) {
        sheet(sheetId)?.savedMoveCount = count
    }

    /**
     * A win sets the finished flag and the final move count together.
     */
    fun markWon(sheetId: String, moves: Int) {
        sheet(sheetId)?.apply {
            finished = true
            savedMoveCount = moves
        }
    }
}
