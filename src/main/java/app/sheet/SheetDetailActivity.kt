/*
 * Holds the request code and the extra key that carry a FavoriteAction back as the result; the
 * enum is serializable so it fits an intent extra.
 */
package app.sheet

import androidx.appcompat.app.AppCompatActivity
import java.io.Serializable

/** A sheet's details opened for a result: the favourite change made there, under extraKey. */
class SheetDetailActivity : AppCompatActivity() {
    enum class FavoriteAction : Serializable { ADD_TO_FAVORITES, REMOVE_FROM_FAVORITES }

    companion object {
        const val requestCode = 4201
        const val extraKey = "favorite_action"
    }
}
