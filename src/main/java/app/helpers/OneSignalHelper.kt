/*
 * Keeps the device's OneSignal tags in line with app state. Geofence-prefixed tags are cleared,
 * the app id, language and platform tags are rewritten when they differ, and Group_ tags are
 * replaced by the given group list. Each method reads the current tags asynchronously with getTags
 * and sends any changes from inside the callback. A tag sent with an empty string value is deleted
 * by OneSignal.
 */
package app.helpers

import app.geofence.GeofenceHelper
import com.onesignal.OneSignal
import logging.Logger
import org.json.JSONObject

object OneSignalHelper {

    private val TAG = "OneSignalHelper"
    private val APP_ID_KEY = "appId"
    private val LANGUAGE_KEY = "language"
    private val PLATFORM_KEY = "platform"

	/**
	 * delete geofence tags
	 */
	fun removeStaleTags() {
		// keys is null when no tags come back, and then the loop does nothing.
		OneSignal.getTags { jsonObject ->
			val keys = jsonObject?.keys()
			val newTags = JSONObject()
            while (keys?.hasNext() == true) {
                val key = keys.next()
                if (key.startsWith(GeofenceHelper.getPrefix())) {
                    newTags.put(key, "")
                }
            }
            // No request is sent when no geofence tag was found.
            if (newTags.length() > 0) {
                OneSignal.sendTags(newTags)
            }
        }
    }

	fun updateAppData(appId: Long, currentLanguage: String, platform: String) {
		OneSignal.getTags { tags ->
            Logger.tag(TAG).log("updateAppData - tags : $tags")
            try {
                // With an empty currentLanguage the normal path never sends. If a tag is missing
                // or not numeric, though, getLong or getString throws, and the catch sends anyway,
                // even with an empty language.
                if (currentLanguage.isNotEmpty() && (
                            tags.getLong(APP_ID_KEY) != appId ||
                                    tags.getString(LANGUAGE_KEY) != currentLanguage ||
                                    tags.getString(PLATFORM_KEY) != platform)
                ) {
                    sendAppData(appId, currentLanguage, platform)
                } else {
                    Logger.tag(TAG).log("updateAppData - same")
                }
            } catch (e: Exception) {
                Logger.tag(TAG).log(e.message ?: "")
                sendAppData(appId, currentLanguage, platform)
            }
        }
    }

	private fun sendAppData(appId: Long, language: String, platform: String) {
		val newTags = JSONObject()
		newTags.put(APP_ID_KEY, appId)
		newTags.put(LANGUAGE_KEY, language)
		newTags.put(PLATFORM_KEY, platform)
		OneSignal.sendTags(newTags)
		Logger.tag(TAG).log("updateAppData - newTags : $newTags")
    }

	/**
	 * newGroupsSorted must already be sorted, because it is compared with the sorted current
	 * names. The same groups in another order count as a change and trigger a rewrite.
	 */
	fun updateUserGroups(newGroupsSorted: List<String>) {
		OneSignal.getTags { jsonObject ->
			val keys = jsonObject?.keys()
			val newTags = JSONObject()

			val currentGroupNames = ArrayList<String>()
            while (keys?.hasNext() == true) {
                val key = keys.next()
                if (key.startsWith("Group_")) {
                    val groupName = key.substringAfter("Group_")
                    currentGroupNames.add(groupName)
                    // Every existing group tag is first marked for deletion. The loop below sets
                    // groups that are still wanted back to "true" under the same key, which
                    // replaces the empty value.
                    newTags.put(key, "")
                }
            }
            if (currentGroupNames.sorted() == newGroupsSorted) {
                Logger.tag(TAG).log("updateUserGroups - same")
                return@getTags
            }

            for (groupName in newGroupsSorted) {
                newTags.put("Group_$groupName", "true")
            }
            if (newTags.length() > 0) {
                OneSignal.sendTags(newTags)
                Logger.tag(TAG).log("updateUserGroups - newTags : $newTags")
            } else {
                Logger.tag(TAG).log("updateUserGroups - empty tags")
            }
        }
    }
}
