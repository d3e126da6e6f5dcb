package content

import java.util.Locale

/** A text to show, in the language it is written in. */
data class TranslationText(val text: String, val locale: Locale)
