package parsing

import org.json.JSONArray
import org.json.JSONObject

object JsonArrays {
    /**
     * The objects of the array, or null for a null array. Entries that are not objects are skipped, or
     * with [strict] make it throw.
     */
    fun objects(array: JSONArray?, strict: Boolean): List<JSONObject>? = array?.let {
        (0 until it.length()).mapNotNull { i -> if (strict) it.getJSONObject(i) else it.optJSONObject(i) }
    }
}
