/*
 * Robolectric tests that call CheckoutService.openCategory on the app opened in start() and check
 * what the user then sees, with TestApp.ServerRule serving the data and recording request paths.
 * Screens are read through rows(), which waits for a CategoryFragment with the expected title and
 * binds every adapter position itself. Dialogs are read through dialog() and dialogText(), which
 * wait for the latest shown MaterialDialog, and sheet() reads stored Product2 rows for details the
 * list does not show. Within a test, steps must run in order, since each one starts from the
 * screen and the saved code the previous step left.
 */
package services

import android.content.Context
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.mirivia.app720.TestApp
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import fragments.CategoryFragment
import io.realm.Realm
import model.Category
import models.Product2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Date

/** Opening categories from the wall: local, code-protected and IMIO ones. */
@RunWith(RobolectricTestRunner::class)
class CheckoutServiceTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server
    private lateinit var activity: AppActivity

    @Before
    fun start() {
        activity = TestApp.installAndOpen()
    }

    private fun title() = activity.findViewById<TextView>(R.id.textViewTitle).text.toString()

    /** The rows of the category screen on show, once it shows the category with this title. */
    private fun rows(title: String): List<TextView> {
        // Both conditions are needed: right after a click or a back press the previous
        // CategoryFragment can still be in the container, so the title is what tells the new
        // screen from the old one.
        TestApp.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is CategoryFragment && title() == title }
        val list = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView() as RecyclerView
        val adapter = list.adapter!!
        // Each position gets its own new holder of view type 0 and is bound directly, so every row
        // is read even if the RecyclerView has laid out only some of them; every row is assumed to
        // be a TextView.
        return List(adapter.itemCount) { adapter.createViewHolder(list, 0).also { h -> adapter.bindViewHolder(h, it) }.itemView as TextView }
    }

    private fun open(rows: List<TextView>, text: String) = rows.first { it.text == text }.performClick()

    private fun dialog(): MaterialDialog {
        // Waits for any showing dialog; the cast then fails the test if the latest one is not a
        // MaterialDialog.
        TestApp.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    private fun dialogText(): String {
        val dialog = dialog()
        // Dismissing first means the next dialog() call waits for a newly shown dialog instead of
        // returning this one.
        dialog.dismiss()
        // Title and content are joined by a space, a missing view counting as empty; for the
        // wrong-code dialog this gives "Code incorrect Ce code n'ouvre pas cette catégorie.".
        return listOf(dialog.titleView, dialog.contentView).joinToString(" ") { it?.text ?: "" }.trim()
    }

    private fun sheet(name: String) = Realm.getDefaultInstance().use { it.where(Product2::class.java).equalTo("name", name).findFirst()!! }

    @Test
    fun localCategoryListsItsSubCategoriesThenItsPublishedSheets() {
        // A sheet published tomorrow is not listed yet.
        activity.dao.realm.executeTransaction { it.where(Product2::class.java).equalTo("id", "s3").findFirst()!!.publicationDate = Date(System.currentTimeMillis() + 86400000) }
        CheckoutService.openCategory(activity, "c21")
        val balades = rows("Balades")
        // The query still finds the postponed sheet, so the expected list drops it by name as "Le
        // moulin"; sheets come after the sub-categories, sorted by name.
        val sheets = Realm.getDefaultInstance().use { r -> r.where(Product2::class.java).equalTo("categoryIds", "c21").sort("name").findAll().map { it.name } }
        assertEquals(listOf("Sentiers", "Balade des moulins") + (sheets - "Le moulin"), balades.map { it.text.toString() })
        open(balades, "Sentiers")
        assertEquals(listOf("Promenade de la Dendre"), rows("Sentiers").map { it.text.toString() })
        // Back must return to the parent: rows("Balades") only passes once that category is on
        // show again.
        activity.onBackPressed()
        rows("Balades")
    }

    @Test
    fun lockedCategoryOpensWithItsCodeAndRemembersIt() {
        // dialog() as a default argument is evaluated at each call, so it waits for whichever
        // dialog is showing at that moment.
        fun enter(code: String, dialog: MaterialDialog = dialog()) {
            dialog.inputEditText!!.setText(code)
            dialog.getActionButton(DialogAction.POSITIVE).performClick()
        }
        fun saved() = Realm.getDefaultInstance().use { it.where(Category::class.java).equalTo("id", "c22").findFirst()!!.code }
        val wrong = "Code incorrect Ce code n'ouvre pas cette catégorie."
        for (code in listOf("9999", "")) {
            CheckoutService.openCategory(activity, "c22")
            enter(code)
            assertEquals(wrong, dialogText())
        }
        // The server's code has capitals; what is typed is compared trimmed, in any case.
        CheckoutService.openCategory(activity, "c22")
        enter(" Membres27 ")
        rows("Espace membres")
        assertEquals("Membres27", saved())
        activity.onBackPressed()

        // Next time: the same code again, or a new one, which must be the category's code too.
        fun change(code: String) {
            CheckoutService.openCategory(activity, "c22")
            // With a code saved, opening asks first whether to reuse it; the negative button leads
            // to a fresh code entry, whose input field may appear only after a wait.
            assertEquals("Utiliser le même code que la dernière fois ?", dialog().contentView!!.text.toString())
            dialog().getActionButton(DialogAction.NEGATIVE).performClick()
            TestApp.waitUntil { dialog().inputEditText != null }
            enter(code)
        }
        for (code in listOf("  ", "0000")) {
            change(code)
            assertEquals(wrong, dialogText())
        }
        // Failed entries through this path leave the saved code as it was.
        assertEquals("Membres27", saved())
        change("MEMBRES27")
        rows("Espace membres")
        activity.onBackPressed()
        CheckoutService.openCategory(activity, "c22")
        // The positive button reuses the saved code and opens the category with no input.
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        rows("Espace membres")
    }

    @Test
    fun lockedImioCategoryReadsItsSiteOnceTheCodeIsGiven() {
        activity.dao.realm.executeTransaction {
            // Makes c12 locked, with a saved code that differs only in case from its access code,
            // so the first dialog is the reuse question.
            it.where(Category::class.java).equalTo("id", "c12").findFirst()!!.apply { kind = Category.typeLocked; accessCode = "Mairie"; code = "mairie" }
        }
        CheckoutService.openCategory(activity, "c12")
        dialog().getActionButton(DialogAction.POSITIVE).performClick()
        assertEquals(listOf("Agenda", "Règlement", "Administration", "Album photos", "Travaux", "Archives"), rows("Services").map { it.text.toString() })
        // Shows that the rows came from a request under /site/ on the test server.
        assertTrue(server.requests.any { it.startsWith("/site/") })
    }

    @Test
    fun imioPagesBecomeSubCategoriesAndSheets() {
        CheckoutService.openCategory(activity, "c12")
        val services = rows("Services")
        // Directory children of a directory type only: the Event is left out.
        assertEquals(listOf("Agenda", "Règlement", "Administration", "Album photos", "Travaux", "Archives"), services.map { it.text.toString() })

        open(services, "Administration")
        assertEquals(listOf("Hôtel de ville"), rows("Administration").map { it.text.toString() })
        val office = sheet("Hôtel de ville")
        assertTrue(office.description.startsWith("<h2>Accueil</h2><p>Services population et état civil.</p><p><b>Horaires</b></p>"))
        assertTrue(office.description.endsWith("<ul><li>Monday: 09:00-12:00, 13:00-16:00</li><li>Saturday: sur rendez-vous</li></ul>"))
        assertEquals(listOf("068 25 15 00", "068 25 15 01", "0470 12 34 56"), office.phones().map { it.number })
        assertEquals(listOf("population@example.org"), office.emails().map { it.email })
        assertEquals(listOf("${server.url}/site/administration"), office.links().map { it.url })
        val address = office.addresses().single()
        assertEquals(listOf("Grand-Place 12\n7860 Lessines\nbe", 50.7107, 3.8354), listOf(address.getValue(), address.latitude, address.longitude))
        assertEquals(listOf("${server.url}/files/app.png"), office.images.map { it.url() })
        activity.onBackPressed()

        // A link page is followed to the document it points at, which is its own single sheet.
        open(rows("Services"), "Règlement")
        // The link page becomes a category holding one sheet named after the linked document.
        assertEquals(listOf("Règlement communal"), rows("Règlement").map { it.text.toString() })
        assertEquals(listOf("Règlement (PDF)"), sheet("Règlement communal").links().map { it.label })
        activity.onBackPressed()

        CheckoutService.openCategory(activity, "c11")
        assertEquals(listOf("Brocante", "Concert au parc"), rows("Agenda").map { it.text.toString() }.sorted())
        assertEquals(listOf("Les stands"), sheet("Brocante").images.map { it.legend() })
        assertEquals(listOf("Article original"), sheet("Brocante").links().map { it.label })
    }

    @Test
    fun imioPagesThatCannotBeShownSaySo() {
        val network = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = network.activeNetworkInfo
        // With no active network info the app treats the device as offline: it shows the
        // no-connection dialog and makes no /site/ request.
        shadowOf(network).setActiveNetworkInfo(null)
        CheckoutService.openCategory(activity, "c12")
        assertEquals("Pas de connexion Vérifiez votre connexion Internet et réessayez.", dialogText())
        assertTrue(server.requests.none { it.startsWith("/site/") })

        shadowOf(network).setActiveNetworkInfo(online)
        CheckoutService.openCategory(activity, "c12")
        val services = rows("Services")
        for ((category, message) in listOf(
            "Album photos" to "Ce type de contenu n'est pas encore supporté.",
            "Travaux" to "Aucun contenu dans cette catégorie",
            "Archives" to "Impossible de récupérer les informations IMIO pour le moment."
        )) {
            open(services, category)
            // Waits for the dialog with this exact content; after it is dismissed the title must
            // still be "Services", so such a category does not replace the screen.
            TestApp.waitUntil { ShadowDialog.getLatestDialog()?.let { it.isShowing && (it as MaterialDialog).contentView?.text.toString() == message } == true }
            ShadowDialog.getLatestDialog().dismiss()
            assertEquals("Services", title())
        }
    }
}
