/*
 * Reads optional string and URL fields from JSON, treating absent, null and blank values alike.
 */
package util

import org.json.JSONObject

/** Optional fields of IMIO pages: a missing, null or blank value is null. */
object JsonFields {
    fun optStringOrNull(json: JSONObject, key: String): String? =
        if (json.isNull(key)) null else json.optString(key).takeIf { it.isNotBlank() }

    /** A value that is an http(s) address. */
    fun optUrlOrNull(json: JSONObject, key: String): String? =
        optStringOrNull(json, key)?.trim()?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
}
