/*
 * Wraps one private SharedPreferences file that holds small app-wide values: a user UUID, the
 * install date and language per user id, seen ads, geofence bookkeeping, favourite sheet ids and a
 * few flags and timestamps. Getters fall back to defaults when a key is absent. Two of them, for
 * the install date and the UUID, create and store a value on first read, so later reads return
 * that same value. Every write goes through the core-ktx edit block, which applies asynchronously:
 * the new value is visible in memory at once, while the disk write happens later.
 */
package app.res

import android.content.Context
import android.content.SharedPreferences
import android.text.format.DateUtils
import androidx.core.content.edit
import java.util.Date
import java.util.Locale
import java.util.UUID

class AppPreferences(applicationContext: Context) {

    /**
     * Every key below lives in this single file; instances opened on the same name share its
     * contents.
     */
    private val prefs = applicationContext.getSharedPreferences("App360v2", Context.MODE_PRIVATE)

    companion object {
        private const val userUuidKey = "APP360_PREFERENCE_USER_UUID"
        private const val lastAppsUpdateTimeKey = "APP360_PREFERENCE_LAST_APPS_UPDATE_TIME_IN_SECONDS"
        private const val lastNewAppVersionDialogOpenedKey = "APP360_PREFERENCE_LAST_NEW_APP_VERSION_DIALOG_OPENED"
        private const val appLanguageKeyPrefix = "APP360_PREFERENCE_APP_CURRENT_LANG_FOR_SPECIFIC_APP"
        private const val needRefreshGeofencesKey = "APP360_PREFERENCE_NEED_REFRESH_GEOFENCES"
        private const val lastGeofencesAddedKey = "APP360_PREFERENCE_LAST_GEOFENCES_ADDED"
        private const val adSeenThisSessionKey = "APP360_PREFERENCE_AD_ALREADY_SEEN_THIS_SESSION"
        private const val geofenceNotificationKeyPrefix =
            "APP360_PREFERENCE_LAST_GEOFENCES_NOTIFICATION_RECEIVED"
        private const val shouldMigrateMessageSeenKey = "APP360_PREFERENCE_SHOULD_MIGRATE_MESSAGE_SEEN"
        private const val isMessageDeletedKey = "APP360_PREFERENCE_IS_MESSAGE_DELETED"
        private const val isMessageSeenKey = "APP360_PREFERENCE_IS_MESSAGE_SEEN"
        private const val installDateKeyPrefix = "APP360_PREFERENCE_INSTALL_DATE"
        private const val favoritesSheetsKey = "APP360_PREFERENCE_NOTIFICATIONS_FAVORITES_SHEETS"
        private const val selfieTutoGeantsSeenKey = "DUCASSE_SELFIE_TUTO_GEANTS_SEEN"
        private const val selfieTutoBrightnessSeenKey = "DUCASSE_SELFIE_TUTO_BRIGHTNESS_SEEN"
        private const val selfieTutoFiltersSeenKey = "DUCASSE_SELFIE_TUTO_FILTERS_SEEN"
    }

    fun getSeenAds(): Set<String> {
        return prefs.getStringSet(adSeenThisSessionKey, emptySet()) ?: emptySet()
    }

    /**
     * The key is the prefix with the id appended directly, e.g. user 42 reads the prefix followed
     * by 42; with nothing stored, the device locale's language code is returned.
     */
    fun getAppLanguage(userId: Long): String {
        return prefs.getString(appLanguageKeyPrefix + userId, Locale.getDefault().language) ?: Locale.getDefault().language
    }

    fun getInstallDate(userId: Long): Long {
        // Zero marks a value not yet stored; the first call saves the current time in seconds
        // (e.g. 5000 ms becomes 5), and every later call returns that stored value.
        var installDate = prefs.getLong(installDateKeyPrefix + userId, 0)
        if (installDate == 0L) {
            // First call: store the current time in seconds
            val now = Date().time / DateUtils.SECOND_IN_MILLIS
            prefs.edit{putLong(installDateKeyPrefix + userId, now)}
            installDate = now
        }
        return installDate
    }

    fun getLastAppsUpdateTime(): Long {
        return prefs.getLong(lastAppsUpdateTimeKey, 0)
    }

    fun getLastGeofencesAdded(): List<String> {
        // An absent key yields an empty list; the order comes from the stored set and is not
        // guaranteed.
        return prefs.getStringSet(lastGeofencesAddedKey, null)?.toList() ?: emptyList()
    }

    fun getLastNewAppVersionDialogOpened(): Long {
        return prefs.getLong(lastNewAppVersionDialogOpenedKey, 0)
    }

    fun getGeofenceNotificationTime(geofenceId: String): Long {
        // The key joins the prefix, an underscore and the geofence id, e.g. id abc reads the
        // prefix plus _abc; it returns 0 when nothing is stored.
        return prefs.getLong("${geofenceNotificationKeyPrefix}_${geofenceId}", 0)
    }

    fun getFavoritesSheetsIds(): List<Int> {
        // Ids are stored as strings because SharedPreferences holds only string sets; a
        // non-numeric entry would make toInt throw.
        return (prefs.getStringSet(favoritesSheetsKey, emptySet()) ?: emptySet()).map { it.toInt() }
    }

    fun getUserUuid(): String {
        // Generated and stored on the first call, so every later call returns the same random
        // UUID.
        var uuid = prefs.getString(userUuidKey, null)
        if (uuid == null) {
            uuid = UUID.randomUUID().toString()
            prefs.edit{ putString(userUuidKey, uuid)}
        }
        return uuid
    }

    fun isAdSeenThisSession(ad: String): Boolean {
        // Reads the same set as getSeenAds, so an ad counts as seen from addSeenAd until
        // clearSeenAds runs.
        return prefs.getStringSet(adSeenThisSessionKey, emptySet())?.contains(ad) ?: false
    }

    fun setNeedRefreshGeofences(value: Boolean) {
        prefs.edit { putBoolean(needRefreshGeofencesKey, value) }
    }

    fun isNeedRefreshGeofences(): Boolean {
        return prefs.getBoolean(needRefreshGeofencesKey, false)
    }

    fun clearSeenAds() {
        // Putting a null set removes the key, so getSeenAds then returns an empty set.
        prefs.edit { putStringSet(adSeenThisSessionKey, null) }
    }

    fun addSeenAd(ad: String) {
        prefs.edit {
            // The set returned by getStringSet is copied into a new collection rather than
            // modified, since SharedPreferences does not allow changing that instance; an ad
            // already present causes no write.
            val seenAds = getSeenAds()
            if (!seenAds.contains(ad)) {
                val newStringList = mutableListOf<String>().apply {
                    addAll(seenAds)
                    add(ad)
                }
                putStringSet(adSeenThisSessionKey, newStringList.toSet())
            }
        }
    }

    fun setAppLanguage(userId: Long, lang: String) {
        prefs.edit { putString(appLanguageKeyPrefix + userId, lang) }
    }

    fun setLastAppsUpdateTime(time: Long) {
        prefs.edit { putLong(lastAppsUpdateTimeKey, time) }
    }

    fun setLastGeofencesAdded(list: List<String>?) {
        // A null list removes the key, which getLastGeofencesAdded then reads as empty; duplicate
        // ids collapse into one entry.
        prefs.edit { putStringSet(lastGeofencesAddedKey, list?.toSet()) }
    }

    fun setGeofenceNotificationTime(geofenceId: String, time: Long) {
        prefs.edit { putLong("${geofenceNotificationKeyPrefix}_$geofenceId", time) }
    }

    fun setShouldMigrateMessageSeen(value: Boolean) {
        prefs.edit { putBoolean(shouldMigrateMessageSeenKey, value) }
    }

    fun setFavoritesSheetsIds(notificationIds: List<Int>) {
        // Converted to strings for storage; duplicates collapse and order is not kept, so reading
        // back may return a different sequence.
        prefs.edit { putStringSet(favoritesSheetsKey, notificationIds.map { it.toString() }.toSet()) }
    }

    fun isShouldMigrateMessageSeen(): Boolean {
        return prefs.getBoolean(shouldMigrateMessageSeenKey, false)
    }

    fun setLastNewAppVersionDialogOpened() {
        // Stores milliseconds from Date().time, unlike the install date, which is kept in seconds.
        prefs.edit { putLong(lastNewAppVersionDialogOpenedKey, Date().time) }
    }
}
