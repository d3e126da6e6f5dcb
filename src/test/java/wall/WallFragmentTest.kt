/*
 * Robolectric tests of the wall on an app opened with TestApp.installAndOpen, against the server
 * of TestApp.ServerRule. The first test checks the items WallAdapter holds, the unread-messages
 * button and the switch between the inside and outside categories. The second checks that the
 * sheets carousel scrolls on its own when the main looper is advanced.
 */
package wall

import android.os.Looper
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.TestApp
import com.mirivia.lessines.R
import fragments.CategoryFragment
import io.realm.Realm
import model.Category
import model.Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WallFragmentTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server

    @Test
    fun wallShowsTheAppsContentAndMarksMessagesRead() {
        val activity = TestApp.installAndOpen()
        val wall = activity.findViewById<RecyclerView>(R.id.wallRecyclerView)
        val adapter = wall.adapter as WallAdapter
        // Waits until a Message is present, then reads items() once; the assertions below all work
        // on this one snapshot.
        TestApp.waitUntil { adapter.items()!!.any { it is Message } }
        val items = adapter.items()!!
        // The pair, the inside side's children, the recent sheets and the messages.
        assertTrue(items.first() is items.CategoryPair)
        assertEquals(listOf("Agenda", "Services"), items.filterIsInstance<Category>().map { it.title })
        assertEquals(3, items.count { it is Message })
        assertEquals(3, activity.findViewById<RecyclerView>(R.id.sheetsRecyclerView).adapter!!.itemCount)

        val unread = activity.findViewById<Button>(R.id.unreadMessagesButton)
        // Two of the three messages start unread.
        assertEquals("2 messages non lus", unread.text.toString())
        unread.performClick()
        // The button marks every message read in the store; the test waits until no Message row is
        // left unread.
        TestApp.waitUntil { Realm.getDefaultInstance().use { it.where(Message::class.java).equalTo("isRead", false).count() == 0L } }

        // The outside side shows its own children; a tap on one opens the category.
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_container) as WallFragment
        // false selects the outside side, whose categories the adapter shows only after some
        // delay, hence the polling.
        fragment.setInsideMode(false)
        TestApp.waitUntil { adapter.items()!!.filterIsInstance<Category>().map { it.title } == listOf("Balades", "Espace membres", "Signaler un problème") }
        fragment.onCategorySelected("c21")
        TestApp.waitUntil { activity.supportFragmentManager.findFragmentById(R.id.fragment_container) is CategoryFragment }
    }

    @Test
    fun carouselMovesToItsNextSheetByItself() {
        val activity = TestApp.installAndOpen()
        val carousel = activity.findViewById<RecyclerView>(R.id.sheetsRecyclerView)
        val layout = carousel.layoutManager as LinearLayoutManager
        TestApp.waitUntil { carousel.adapter!!.itemCount == 3 && layout.findFirstCompletelyVisibleItemPosition() == 0 }
        // Each check advances the main looper by 500 ms so the carousel's own timer can fire; the
        // test passes once position 1 is the first fully visible item.
        TestApp.waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); layout.findFirstCompletelyVisibleItemPosition() == 1 }
    }
}
