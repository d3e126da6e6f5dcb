package content

import java.util.Locale

/** A text to show, with the locale it is written in. */
data class TranslationText(val text: String, val locale: Locale)
