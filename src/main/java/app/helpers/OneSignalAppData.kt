package app.helpers

import com.onesignal.OneSignal
import logging.Logger
import org.json.JSONObject

/*
 * Until issue 10 joins app/helpers/OneSignalHelper.kt, this holds the one member of it that
 * App360UpdateLifecycle calls, with that file's body (Logger names per CONCEPTS.md). Delete this file when
 * OneSignalHelper.kt is joined.
 */
object OneSignalHelper {

    private val TAG = "OneSignalHelper"
    private val APP_ID_KEY = "appId"
    private val LANGUAGE_KEY = "language"
    private val PLATFORM_KEY = "platform"

    fun updateAppData(appId: Long, currentLanguage: String, platform: String) {
        OneSignal.getTags { tags ->
            Logger.tag(TAG).log("updateAppData - tags : $tags")
            try {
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
}
