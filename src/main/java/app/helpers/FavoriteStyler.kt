/*
 * Binds a floating button to the current user's favourite record for a sheet or for one of its
 * occurrences. The button's tint shows whether the record exists, and a click toggles the record
 * inside one Realm transaction, then re-tints the button.
 */
package app.helpers

import android.content.Context
import androidx.core.content.ContextCompat
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import model.FavoriteEntity

/** The favourite button of a sheet (or of one of its occurrences): its tint, and adding or removing the favourite. */
object FavoriteStyler {
    fun color(context: Context, isFavorite: Boolean): Int =
        ContextCompat.getColor(context, if (isFavorite) R.color.favorite_on else R.color.favorite_off)

    fun style(fab: FloatingActionButton, activity: AppActivity, visible: Boolean, type: String, sheetId: String, favoriteId: String?) {
        if (!visible) {
            // A hidden button loses its listener, so clicking it no longer toggles anything.
            fab.setOnClickListener(null)
            return
        }
        val userId = activity.appPreferences.userId
        // Queried afresh on every call rather than cached, so the tint after a click reflects the
        // write just made.
        fun favorite() = activity.dao.favoriteDao.forUser(userId).equalTo("type", type)
            .equalTo("product.id", sheetId).equalTo("occurrenceId", favoriteId).findFirst()
        fab.setColorFilter(color(activity, favorite() != null))
        fab.setOnClickListener {
            // If the sheet is no longer stored, the click does nothing.
            val product = activity.dao.sheetDao.findById(sheetId) ?: return@setOnClickListener
            activity.dao.realm.executeTransaction { realm ->
                favorite()?.deleteFromRealm() ?: realm.copyToRealmOrUpdate(FavoriteEntity().also {
                    it.type = type
                    it.product = product
                    it.occurrenceId = favoriteId
                    it.appId = activity.appPreferences.id
                    it.userId = userId
                })
            }
            fab.setColorFilter(color(activity, favorite() != null))
        }
    }
}
