/*
 * Turns the preference's colour strings into colour ints, falling back from the main colour to the
 * notification colour.
 */
package theme

import android.graphics.Color
import model.AppPreference

/** The app's colours, from its preference. */
object ThemeColors {
    /**
     * Uses the same fallback as mainColor. Color.parseColor throws on a string it cannot parse.
     */
    fun accentColor(p: AppPreference): Int = Color.parseColor(p.mainColor ?: p.notificationColor)

    /** The app's main colour; its notification colour when it has none. */
    fun mainColor(p: AppPreference): Int = Color.parseColor(p.mainColor ?: p.notificationColor)

    /** Prices that cost something are written in the main colour. */
    fun getPriceTextColor(p: AppPreference): Int = mainColor(p)
}
