/*
 * Turns a JSON page's "items" array into WebsiteItem entries for its File and Link children and
 * skips every other type. A File's address comes from "@id" and a Link's from "remoteUrl".
 */
package app.briritra

import entity.WebsiteItem
import org.json.JSONObject

/** The child items of an IMIO page that a sheet lists as links: its files and links. */
object ImioItemsParser {
    /** Throws when a file or link child lacks its title or address. */
    fun parseItems(json: JSONObject): List<Any> {
        // A page without an items array gives an empty list rather than an error.
        val items = json.optJSONArray("items") ?: return emptyList()
        val out = ArrayList<Any>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val url = when (item.optString("@type")) {
                "File" -> item.getString("@id")
                "Link" -> item.getString("remoteUrl")
                else -> continue
            }
            // The index is the count already kept, so indexes run 0, 1, 2 over kept items only; a
            // skipped child leaves no gap.
            out.add(WebsiteItem(item.getString("title"), url, out.size))
        }
        return out
    }
}
