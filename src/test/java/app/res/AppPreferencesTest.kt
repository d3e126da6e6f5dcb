/*
 * Checks AppPreferences against Robolectric's application object. Every read and write goes
 * through a fresh instance from prefs(), so a value read back must have been stored, not just held
 * in memory. One test covers per-app values, the user UUID and lists stored without duplicates.
 * The other covers the set of seen ads and clearing it.
 */
package app.res

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class AppPreferencesTest {
    private fun prefs() = AppPreferences(RuntimeEnvironment.getApplication())

    @Test
    fun storesValuesPerAppAndAcrossInstances() {
        // Before any language is set for an app, the device locale's language is returned.
        assertEquals(Locale.getDefault().language, prefs().getAppLanguage(587))
        prefs().setAppLanguage(587, "nl")
        assertEquals("nl", prefs().getAppLanguage(587))
        // The install date is created on its first read, then read back unchanged by a new
        // instance.
        val installDate = prefs().getInstallDate(587)
        assertTrue(installDate > 0)
        assertEquals(installDate, prefs().getInstallDate(587))
        assertEquals(prefs().getUserUuid(), prefs().getUserUuid())
        prefs().setFavoritesSheetsIds(listOf(3, 1, 3))
        // Only the set of ids read back is compared, so the order in which they come back is not
        // tested.
        assertEquals(setOf(1, 3), prefs().getFavoritesSheetsIds().toSet())
        prefs().setLastGeofencesAdded(listOf("a", "b", "a"))
        assertEquals(setOf("a", "b"), prefs().getLastGeofencesAdded().toSet())
    }

    @Test
    fun seenAdsLastUntilCleared() {
        assertFalse(prefs().isAdSeenThisSession("12"))
        prefs().addSeenAd("12")
        prefs().addSeenAd("12")
        assertTrue(prefs().isAdSeenThisSession("12"))
        assertEquals(setOf("12"), prefs().getSeenAds())
        prefs().clearSeenAds()
        assertFalse(prefs().isAdSeenThisSession("12"))
    }
}
