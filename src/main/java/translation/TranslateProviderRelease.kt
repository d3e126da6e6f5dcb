package translation

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.coroutines.awaitString
import logging.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import translationmodel.TranslationItem
import model.TranslationResult
import org.json.JSONArray
import org.json.JSONObject

class TranslateProviderRelease : TranslateProvider {

    /**
     * Build a POST request to the translation API.
     * @param target the language to translate to
     * @param query a list of strings to translate
    */
    private fun createTranslateRequest(target: String, query: List<String>) =
        Fuel.post(System.getProperty("app.translate.url", "https://translation.googleapis.com/language/translate/v2?key=YOUR_API_KEY"))
            .header(
                "Accept" to "application/json",
            )
            .jsonBody(JSONObject().apply {
                put("q", JSONArray().apply { query.forEach { put(it) } })
                // Only the target goes in the body; the source language serves grouping and
                // logging.
                put("target", target)
            }.toString())
            .header(
                "Content-Type" to "application/json; charset=utf-8",
            )

    /**
     * Parse the response of the translation request
     *
     * @param items the list of translation items to parse
     * @param json the JSON response to parse
     * @return a list of translations
     */
    private fun parseTranslations(items: List<TranslationItem>, json: JSONObject): List<TranslationResult> {
        // A missing "data", "translations" or "translatedText" field throws a JSONException.
        val jsonArray = json
            .getJSONObject("data")
            .getJSONArray("translations")
        val translations = List(jsonArray.length()) { jsonArray.getJSONObject(it) }
            .map { it.getString("translatedText") }

        // Pairs results with items by position, so the response must keep request order; fewer
        // translations than items throws, and the caller turns that into failures for the whole
        // group.
        return items.mapIndexed { index, item ->

            val translation = translations[index]

            TranslationResult.Success(
                translatedText = translation,
                translationItem = item
            )
        }
    }

    /**
     * Translate a set of strings using the translation api.
     *
     * @param items the set of translation items
     *
     * @return a list of translation results; a failed request yields failures for its items
     */
    override suspend fun translate(items: Set<TranslationItem>): List<TranslationResult> {

        // One request per (source language, target language) pair
        val grouping = items.groupBy {
            it.translation.originalLanguage to it.translation.targetLanguage
        }

        // An empty set yields no groups, sends no requests and returns an empty list.
        return grouping.map { (pair, currentItems) ->

            val (sourceLanguage, targetLanguage) = pair
            // Message order follows currentItems, which parseTranslations relies on for its index
            // match.
            val messages = currentItems.map { it.translation.originalText }

            Logger.tag("Translation").log("Translation API request: $sourceLanguage to $targetLanguage")

            coroutineScope {
                async(Dispatchers.IO) {

                    // Any network, JSON or index error fails every item of this pair and leaves
                    // other pairs unaffected.
                    try {
                        val json = createTranslateRequest(targetLanguage.orEmpty(), messages)
                            .awaitString()

                        parseTranslations(currentItems, JSONObject(json))
                    } catch (ex: Exception) {
                        Logger.tag("Translation").error(ex)

                        currentItems.map {
                            TranslationResult.Failure(
                                errorMessage = ex.localizedMessage
                                    ?: ex.message
                                    ?: "An error occurred while translating $sourceLanguage to $targetLanguage",
                                translationItem = it
                            )
                        }
                    }
                }
            }
        }.awaitAll().flatten()
    }

    companion object
}
