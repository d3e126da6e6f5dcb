/*
 * Robolectric test of a wall message's translation toggle. It edits the server data before
 * installing, then rebuilds the message's item from WallAdapter after each step and compares the
 * visible texts. The steps cover the original, the translation with an "[en]" prefix, the return
 * to the original, a stored translation reused without a request, and a failed translation
 * followed by a retry.
 */
package wall

import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.TestApp
import com.mirivia.lessines.R
import model.Message
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The wall's messages: subject and HTML body, with their translation. */
@RunWith(RobolectricTestRunner::class)
class WallMessagesTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server

    @Test
    fun messagesShowTheirTranslationOrTheirOriginal() {
        // Changed before installAndOpen, so the first message's body holds an image served by the
        // test server, as the later wait for /files/app.png shows.
        val welcome = server.data.contents[587]!!.getJSONObject("entities").getJSONArray("Message").getJSONObject(0)
        welcome.put("text", "<p>Bienvenue <img src=\"{server}/files/app.png\"> à tous.</p>")
        val activity = TestApp.installAndOpen()
        val list = activity.findViewById<RecyclerView>(R.id.wallRecyclerView)
        val adapter = list.adapter as WallAdapter
        TestApp.waitUntil { adapter.items()!!.any { it is Message } }

        // The message's item as the wall shows it now: subject, text, switch button, translation line.
        fun item(id: String): List<TextView> {
            TestApp.waitUntil { true }
            val position = adapter.items()!!.indexOfFirst { it is Message && it.id == id }
            // A fresh holder of the message's view type, bound at its current position, so each
            // call reflects the state at that moment.
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }
            val view = holder.itemView as LinearLayout
            return listOf(view.getChildAt(0) as TextView) +
                listOf(R.id.textHtml, R.id.buttonShowOriginal, R.id.translationText).map { view.findViewById<TextView>(it) }
        }
        // A view counts as shown only if it and every View ancestor are VISIBLE; at the root the
        // parent is not a View, and the check ends true.
        fun shown(view: View): Boolean = view.visibility == View.VISIBLE && (view.parent as? View)?.let { shown(it) } != false
        // Hidden views give null; runs of whitespace become one space, so HTML line breaks don't
        // affect the comparison.
        fun texts(views: List<TextView>) = views.map { if (shown(it)) it.text.toString().replace(Regex("\\s+"), " ").trim() else null }

        var m1 = item("m1")
        assertEquals(listOf("Bienvenue", "Bienvenue \uFFFC à tous.", "Afficher la traduction", null), texts(m1))
        TestApp.waitUntil { "/files/app.png" in server.requests }
        assertEquals(1, (m1[1].text as Spanned).getSpans(0, m1[1].text.length, ImageSpan::class.java).size)

        m1[2].performClick()
        TestApp.waitUntil { item("m1")[1].text.startsWith("[en]") }
        assertEquals(listOf("[en] Bienvenue", "[en] Bienvenue \uFFFC à tous.", "Afficher l'original", null), texts(item("m1")))
        item("m1")[2].performClick()
        TestApp.waitUntil { !item("m1")[1].text.startsWith("[en]") }
        assertEquals(listOf("Bienvenue", "Bienvenue \uFFFC à tous.", "Afficher la traduction", null), texts(item("m1")))
        // The stored translation comes back without a request.
        val translations = server.requests.count { it == "/translate" }
        item("m1")[2].performClick()
        TestApp.waitUntil { item("m1")[0].text == "[en] Bienvenue" }
        assertEquals(translations, server.requests.count { it == "/translate" })

        // A failed translation keeps the original and says so; retrying asks again.
        System.setProperty("app.translate.url", "${server.url}/no-translation")
        item("m3")[2].performClick()
        TestApp.waitUntil { shown(item("m3")[3]) }
        // m3 shows no subject; its body stays in French while the failure line is shown.
        assertEquals(listOf(null, "Collecte des sapins le 8 janvier.", "Afficher l'original", "La traduction a échoué."), texts(item("m3")))
        System.setProperty("app.translate.url", "${server.url}/translate")
        (item("m3")[3].parent as View).findViewById<View>(R.id.buttonRetry).performClick()
        TestApp.waitUntil { item("m3")[1].text.startsWith("[en]") }
        assertEquals(listOf(null, "[en] Collecte des sapins le 8 janvier.", "Afficher l'original", null), texts(item("m3")))
    }
}
