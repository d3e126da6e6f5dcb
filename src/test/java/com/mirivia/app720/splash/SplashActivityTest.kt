/*
 * Follows SplashActivity through four cases: the install on first launch, the language choice when
 * the app offers several, a failed fetch followed by a retry, and a second launch that uses what
 * is installed. preference reads the stored AppPreference of app 587 from the default Realm. The
 * stub server's request log shows how many fetches each launch made.
 */
package com.mirivia.app720.splash

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.TestApp
import com.mirivia.lessines.R
import io.realm.Realm
import model.Category
import models.Product2
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import queries.RealmQueries
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server

    private fun preference() = Realm.getDefaultInstance().use { RealmQueries.appPreferenceQuery(it, 587).findFirst() }

    @Test
    fun firstLaunchInstallsTheAppThenOpensIt() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestApp.launchUntilStarted(splash)
        // Once the app is installed, the splash finishes itself.
        assertTrue(splash.isFinishing)
        val preference = preference()!!
        assertEquals("fr", preference.language)
        // A positive update time marks the install as done.
        assertTrue(preference.updateTime > 0)
        Realm.getDefaultInstance().use {
            // Every category in the stub's content is stored locally.
            assertEquals(server.data.contents[587L]!!.getJSONObject("entities").getJSONArray("Category").length().toLong(), it.where(Category::class.java).count())
            assertEquals(1, it.where(Product2::class.java).equalTo("id", "s2").findFirst()!!.images.size)
        }
    }

    @Test
    fun severalLanguagesNoneMatchingAsksWhichToInstall() {
        // With two languages on the server, the splash asks which one to install before
        // installing.
        server.data.app(587)!!.put("languages", JSONArray(listOf("fr", "nl")))
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        TestApp.waitUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(listOf("Français", "Nederlands"), dialog.items!!.map { it.toString() })
        // Index 1 is Nederlands, the second entry listed above.
        dialog.selectedIndex = 1
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        TestApp.launchUntilStarted(splash)
        assertEquals("nl", preference()!!.language)
    }

    @Test
    fun unreachableServerShowsTheErrorAndRetryInstalls() {
        val url = server.url
        // With the server stopped, the first fetch fails.
        server.stop()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val errorLayout = splash.findViewById<View>(R.id.errorLayout)
        TestApp.waitUntil { errorLayout.visibility == View.VISIBLE }
        assertEquals(splash.getString(R.string.an_error_has_occurred), splash.findViewById<TextView>(R.id.errorTitle).text)

        // A new stub on the same port, so the address the splash already holds works again.
        rule.server = StubServer.start(port = url.substringAfterLast(':').toInt())
        splash.findViewById<View>(R.id.buttonRetryFetch).performClick()
        TestApp.waitUntil { splash.findViewById<View>(R.id.loadingLayout).visibility == View.VISIBLE }
        // While loading, a second tap starts no second fetch.
        splash.findViewById<View>(R.id.buttonRetryFetch).performClick()
        // The retry's load must run to the end for the request count below to be final.
        TestApp.launchUntilStarted(splash)
        // The restarted server has logged only requests made since the retry, so a single /api/app
        // shows that the second tap started nothing.
        assertEquals(1, server.requests.count { it == "/api/app" })
    }

    @Test
    fun nextLaunchOpensTheAppWithoutARequest() {
        TestApp.launchUntilStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        // Clearing the log after the first install leaves only the requests of the second launch.
        server.requests.clear()
        TestApp.launchUntilStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        assertEquals(emptyList<String>(), server.requests)
    }
}
