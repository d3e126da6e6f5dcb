/*
 * Derives five tag colours from the app's main colour by blending it with white and with black.
 */
package tools

import app.helpers.ColorBlender
import android.graphics.Color
import model.AppPreference
import theme.ThemeColors

/** The tags' five colours: the app's colour, then lighter and darker shades of it. */
object TagColors {
    fun getColors(p: AppPreference): List<Int> {
        val main = ThemeColors.mainColor(p)
        // Ratios 1, 0.7 and 0.45 against white, then 0.75 and 0.5 against black, give the five
        // colours in that order.
        return listOf(1f, 0.7f, 0.45f).map { ColorBlender.blendColors(main, Color.WHITE, it) } +
            listOf(0.75f, 0.5f).map { ColorBlender.blendColors(main, Color.BLACK, it) }
    }
}
