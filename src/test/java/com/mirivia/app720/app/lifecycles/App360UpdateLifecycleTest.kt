/*
 * Runs one AppActivity through several rounds of refreshUpdateCheck. The first, automatic check
 * finds nothing new, so the media files are downloaded. The test then edits the stub's JSON in
 * place so the next check brings a message, a category, new settings and a newer app version. A
 * repeat check must not show the store dialog again, and a check left pending when the screen
 * stops must not store its content.
 */
package com.mirivia.app720.app.lifecycles

import android.graphics.drawable.ColorDrawable
import android.graphics.Color
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.TestApp
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import com.mirivia.lessines.R
import io.realm.Realm
import model.Category
import model.Message
import models.MediaFile
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import wall.WallAdapter
import java.io.File

/** The update check of the app's main screen, against the stub server. */
@RunWith(RobolectricTestRunner::class)
class App360UpdateLifecycleTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server

    /**
     * Returns the live array inside the stub's content for app 587, so appending to it changes
     * what the next update returns.
     */
    private fun entities(name: String) = server.data.contents[587]!!.getJSONObject("entities").getJSONArray(name)

    /**
     * A dialog that is not a MaterialDialog yields the text "null" here, so it never matches the
     * title.
     */
    private fun storeDialogs() = ShadowDialog.getShownDialogs().count { (it as? MaterialDialog)?.titleView?.text.toString() == "Nouvelle version" }

    @Test
    fun updateCheckBringsNewContentOrResumesDownloadsAndStopsWithTheScreen() {
        val intent = TestApp.launchUntilStarted(Robolectric.buildActivity(SplashActivity::class.java).setup().get())
        val screen = Robolectric.buildActivity(AppActivity::class.java, intent).setup()
        val activity = screen.get()
        // Setup has already created and started the activity, so the lifecycle must be set; the !!
        // fails the test otherwise.
        val app360 = activity.app360UpdateLifecycle!!

        // The first check runs at once: nothing new, so the content's files are downloaded.
        TestApp.waitUntil { Realm.getDefaultInstance().use { it.where(MediaFile::class.java).equalTo("downloaded", true).count() == entities("MediaFile").length().toLong() } }
        // The wait above lasts until every MediaFile the server lists is marked downloaded. This
        // assertion shows that exactly one update request has been made so far, the one on
        // opening.
        assertEquals(listOf("/api/update"), server.requests.filter { it == "/api/update" })
        val park = Realm.getDefaultInstance().use { it.where(MediaFile::class.java).equalTo("id", "f1").findFirst()!!.path }
        // The stored file must be a byte-for-byte copy of the stub's image.
        assertTrue(File(park).readBytes().contentEquals(File("stubs/server/data/files/park.png").readBytes()))

        // New content and a newer app version on the server.
        val later = System.currentTimeMillis() / 1000 + 60
        // later is in seconds, not milliseconds, and 60 s ahead, so these changed stamps are newer
        // than anything already installed.
        entities("Message").put(JSONObject("""{"id": "m9", "subject": "Marché", "text": "Le marché est déplacé.", "isRead": false,
            "language": "fr", "translatable": true, "canShowOriginal": false, "changed": $later}"""))
        entities("Category").put(JSONObject("""{"id": "c13", "title": "Sports", "imioUrl": "", "code": "", "isActive": true,
            "kind": "", "parentId": "c1", "position": 3, "changed": $later}"""))
        entities("AppPreference").getJSONObject(0).put("name", "Ville de Lessines").put("headerStyle", "color").put("mainColor", "#AA3300").put("changed", later)
        // A second language is what makes the language menu item visible, as checked below.
        server.data.app(587)!!.put("languages", JSONArray(listOf("fr", "nl"))).put("android_version_code", 677)

        app360.refreshUpdateCheck()
        val adapter = activity.findViewById<RecyclerView>(R.id.wallRecyclerView).adapter as WallAdapter
        TestApp.waitUntil { adapter.items()!!.any { it is Message && it.id == "m9" } && adapter.items()!!.any { it is Category && it.id == "c13" } }
        TestApp.waitUntil { activity.menuEstablishment.title == "Ville de Lessines" }
        assertTrue(activity.menuItemLang.isVisible)
        assertEquals(Color.parseColor("#AA3300"), (activity.findViewById<android.view.View>(R.id.toolbar).background as ColorDrawable).color)
        // Exactly one store dialog, with its opening time recorded so that later checks can skip
        // it.
        assertEquals(1, storeDialogs())
        assertTrue(activity.settings.getLastNewAppVersionDialogOpened() > 0)

        // The store dialog shows once a day at most.
        val checks = server.requests.count { it == "/api/update" }
        // A second check right away; the wait below makes sure it reached the server.
        app360.refreshUpdateCheck()
        TestApp.waitUntil { server.requests.count { it == "/api/update" } > checks }
        TestApp.waitUntil { true }
        // Still one dialog, since the last one was opened less than a day ago.
        assertEquals(1, storeDialogs())

        // Stopped, the screen drops the check it had asked for.
        entities("Message").put(JSONObject("""{"id": "m10", "subject": "Fête", "text": "Fête de la musique.", "changed": ${later + 60}}"""))
        // m10 is newer still, so only the stop that follows can keep it out of the local store.
        app360.refreshUpdateCheck()
        screen.pause().stop()
        Thread.sleep(500)
        TestApp.waitUntil { true }
        assertEquals(0L, Realm.getDefaultInstance().use { it.where(Message::class.java).equalTo("id", "m10").count() })
    }
}
