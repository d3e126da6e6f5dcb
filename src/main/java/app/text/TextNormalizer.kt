/*
 * NFD splits accents from their letters, the marks are dropped, and lowercasing in the root locale
 * ignores the device's language.
 */
package app.text

import java.text.Normalizer
import java.util.Locale

/**
 * Folds accents and case, so "Égypte" sorts and matches like "egypte".
 */
object TextNormalizer {
    fun normalize(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "").lowercase(Locale.ROOT)
}
