/*
 * formatTitle gives null for a blank name, and direction then falls back to the given locale.
 * Otherwise a premium user on a translatable sheet gets the first translation into the device's
 * language that has text. Every other case keeps the trimmed name, tagged with the sheet's
 * language code or, without one, the given locale.
 */
package app.util

import content.TranslationText
import models.Product2
import java.util.Locale

object SheetLocaleHelper {
    /**
     * The sheet's title: translated into the device's language when translation is on and a
     * translation exists, else the original in the sheet's language (or the app's locale).
     */
    fun formatTitle(sheet: Product2, isPremium: Boolean, locale: Locale): TranslationText? {
        val title = sheet.name.trim().ifBlank { return null }
        val device = Locale.getDefault()
        val translated = if (sheet.translatable && isPremium) {
            sheet.titleTranslations.firstOrNull { it.targetLanguage == device.language && it.translatedText != null }
        } else null
        return translated?.let { TranslationText(it.translatedText!!, device) }
            ?: TranslationText(title, sheet.language?.let { Locale(it) } ?: locale)
    }

    /** The locale the sheet's title is shown in, which gives its layout direction. */
    fun direction(sheet: Product2, isPremium: Boolean, locale: Locale): Locale =
        formatTitle(sheet, isPremium, locale)?.locale ?: locale
}
