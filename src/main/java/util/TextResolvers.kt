/*
 * Passes a message's or a sheet's fields to MessageTranslationBinder.pickTranslation, which
 * chooses between the original text and the stored translations.
 */
package util

import app.helpers.MessageTranslationBinder
import content.TranslationText
import model.Message
import models.Product2
import java.util.Locale

/** The text a message shows: its translation while the user chose it, else its original. */
object MessageTextResolver {
    /**
     * The second argument is true only when the message is translatable and canShowOriginal is
     * set, the flag MainAppViewModel sets when it stores a translation or handles a toggle.
     */
    fun resolve(message: Message, translationEnabled: Boolean, appLocale: Locale): TranslationText? =
        MessageTranslationBinder.pickTranslation(
            message.language, message.translatable && message.canShowOriginal, translationEnabled, appLocale, message.text, message.textTranslations
        )
}

/** The description a sheet shows, chosen as for a message. */
object SheetTextResolver {
    /**
     * Uses the description and its translations; the title's translations are not used here.
     */
    fun resolve(sheet: Product2, translationEnabled: Boolean, appLocale: Locale): TranslationText? =
        MessageTranslationBinder.pickTranslation(
            sheet.language, sheet.translatable && sheet.canShowOriginal, translationEnabled, appLocale, sheet.description, sheet.descriptionTranslations
        )
}
