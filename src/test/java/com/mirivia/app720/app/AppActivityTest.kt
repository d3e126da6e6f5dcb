/*
 * Checks switching the language from the toolbar's language menu against the stub server. The
 * local helper chooseDutch opens the menu, waits for the choice dialog and confirms its second
 * entry. The test calls it twice: first with the server stopped, then after restarting the server
 * on the same port. Only the second call changes the language, and it changes it in both the
 * per-app settings and the preferences.
 */
package com.mirivia.app720.app

import androidx.appcompat.widget.Toolbar
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.TestApp
import com.mirivia.lessines.R
import model.Product
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import server.StubServer

@RunWith(RobolectricTestRunner::class)
class AppActivityTest {
    @get:Rule
    val rule = TestApp.ServerRule()

    @Test
    fun aChosenLanguageIsKeptOnceItsContentIsInstalled() {
        val activity = TestApp.installAndOpen()
        // The preference list can only be changed inside a Realm write transaction; adding "nl"
        // gives the dialog a second entry for index 1.
        activity.dao.realm.executeTransaction { activity.appPreferences.languages.add("nl") }
        fun chooseDutch() {
            activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menuItemLang, 0)
            TestApp.waitUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            dialog.selectedIndex = 1
            dialog.getActionButton(DialogAction.POSITIVE).performClick()
        }

        // With the server down, the content and the settings stay in the installed language.
        val port = rule.server.url.substringAfterLast(':').toInt()
        // The port is kept so that the restarted server answers at the address the app already
        // holds.
        rule.server.stop()
        chooseDutch()
        Thread.sleep(500)
        TestApp.waitUntil { true }
        // Both the setting for app 587 and the preference are read, so neither may change while
        // the content stays in the old language.
        assertEquals(listOf("fr", "fr"), listOf(activity.settings.getAppLanguage(587), activity.appPreferences.language))

        // Reached, the whole content comes again in the new language; the week's sales hours are not doubled.
        rule.server = StubServer.start(port = port)
        // app(587) hands back the stub's live JSON, so this edit is what the next request sees.
        rule.server.data.app(587)!!.put("languages", JSONArray(listOf("fr", "nl")))
        chooseDutch()
        TestApp.waitUntil { activity.settings.getAppLanguage(587) == "nl" }
        assertEquals("nl", activity.appPreferences.language)
        // If the new content were added on top of the installed rows instead of replacing them,
        // this count would be doubled.
        assertEquals(7L, activity.dao.realm.where(Product::class.java).count())
    }
}
