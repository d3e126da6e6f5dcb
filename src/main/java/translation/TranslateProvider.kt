/*
 * Abstracts the translation service, so MainAppViewModel only deals with results, one per
 * requested item.
 */
package translation

import model.TranslationResult
import translationmodel.TranslationItem

interface TranslateProvider {
    /** One result per item: a failure for each item whose translation could not be had. */
    suspend fun translate(items: Set<TranslationItem>): List<TranslationResult>
}
