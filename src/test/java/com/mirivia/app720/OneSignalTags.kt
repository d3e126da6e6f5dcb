/*
 * Replaces OneSignal's tag calls in Robolectric with a static in-memory store. sendTag and
 * deleteTag both go through sendTags, which counts every send and applies each key in turn.
 * getTags hands the handler a copy, so a change made by the handler never reaches the store. The
 * state lives in the companion, so reset() must run between tests.
 */
package com.mirivia.app720

import com.onesignal.OneSignal
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * OneSignal's servers are absent: this shadow of the OneSignal client's tag calls keeps the device's
 * tags as the server would (a tag sent with "" is deleted) and hands them back to getTags.
 */
@Implements(OneSignal::class)
class OneSignalTags {
    companion object {
        var tags = JSONObject()
        var sends = 0

        /**
         * The copy is made by parsing the store's JSON text again.
         */
        @JvmStatic @Implementation
        fun getTags(handler: OneSignal.OSGetTagsHandler) = handler.tagsAvailable(JSONObject(tags.toString()))

        /**
         * Every value is stored as its string form, so 3 becomes "3"; a key whose value turns into
         * an empty string is removed.
         */
        @JvmStatic @Implementation
        fun sendTags(keyValues: JSONObject) {
            sends++
            for (key in keyValues.keys()) keyValues.get(key).toString().let { if (it.isEmpty()) tags.remove(key) else tags.put(key, it) }
        }

        @JvmStatic @Implementation
        fun sendTag(key: String, value: String) = sendTags(JSONObject().put(key, value))

        @JvmStatic @Implementation
        fun deleteTag(key: String) = sendTags(JSONObject().put(key, ""))

        /** Each test starts with a device without tags. */
        fun reset() {
            tags = JSONObject()
            sends = 0
        }
    }
}
