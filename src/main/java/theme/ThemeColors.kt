package theme

import android.graphics.Color
import model.AppPreference

/** The app's colours, from its preference. */
object ThemeColors {
    fun accentColor(p: AppPreference): Int = Color.parseColor(p.mainColor ?: p.notificationColor)

    /** The app has one theme colour: buttons and icons take it too. */
    fun mainColor(p: AppPreference): Int = accentColor(p)
}
