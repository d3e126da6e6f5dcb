/*
 * Robolectric tests of the memory game opened from sheet g1: loading its images, laying out the
 * board, the five-second preview, matching pairs, saving moves and wins, and restarting. Because
 * the choreographer is paused, time passes only when a test steps the main looper, 20 ms per
 * waitUntil round or by idle(ms), so timing assertions are exact. Cards are read from the
 * fragment's private cards list by reflection and grouped by image path into pairs. Progress is
 * checked on the sheet record through its saved move count, finished flag and image path.
 */
package app.memory

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.mirivia.app720.TestApp
import com.mirivia.app720.app.AppActivity
import com.mirivia.lessines.R
import database.AddressSaver
import game.BaseGameFragment.GameState
import model.ImageContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import app.sheet.SheetFragment
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import services.CheckoutService
import storage.ImageFiles
import utils.DimensionUtils
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MemoryFragmentTest {
    @get:Rule
    val rule = TestApp.ServerRule()
    private val server get() = rule.server
    private lateinit var activity: AppActivity

    @Before
    fun start() {
        activity = TestApp.installAndOpen()
        // Frames then take the clock's time, as on a device: the 5 s preview lasts 5 s of idleFor. (A pending
        // layout pass holds back posted work until the next frame, so the tests step the clock.)
        ShadowChoreographer.setPaused(true)
    }

    private fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The game opens from its sheet's action button. */
    private fun open(): MemoryFragment {
        CheckoutService.openSheet(activity, "g1", "c21")
        // Re-finds the action view on each call, since the sheet's view may not exist yet.
        val action = { (screen() as? SheetFragment)?.view?.findViewById<View>(R.id.linearlayoutAction) }
        // Each round steps the paused clock by 20 ms, so posted loading work and frames can run.
        TestApp.waitUntil { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); action()?.visibility == View.VISIBLE }
        assertEquals("Jouer au memory", action()!!.findViewById<TextView>(R.id.textViewAction).text.toString())
        action()!!.performClick()
        TestApp.waitUntil { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); screen() is MemoryFragment }
        return screen() as MemoryFragment
    }

    @Suppress("UNCHECKED_CAST")
    private fun cards(f: MemoryFragment) =
        MemoryFragment::class.java.getDeclaredField("cards").apply { isAccessible = true }.get(f) as List<MemoryCard>

    /**
     * Both cards of a pair share one image path, so grouping by path yields one two-card list per
     * image.
     */
    private fun pairs(f: MemoryFragment) = cards(f).groupBy { it.path }.values.toList()

    /**
     * Advances the main looper's clock by ms, running whatever it had posted for that span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun text(f: MemoryFragment, id: Int) = f.requireView().findViewById<TextView>(id)

    private fun sheet() = activity.dao.sheetDao.findById("g1")!!

    @Test
    fun boardHoldsEachImageTwiceAndPreviewsFiveSeconds() {
        // An image the server lacks: the game does not open.
        val missing = activity.dao.realm.where(ImageContent::class.java).equalTo("id", "g1-i3").findFirst()!!
        val url = missing.url
        activity.dao.realm.executeTransaction { missing.url = "${server.url}/files/none.png" }
        CheckoutService.openGame(activity, sheet(), "c21")
        TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.memory_images_failed) }
        assertFalse(screen() is MemoryFragment)
        activity.dao.realm.executeTransaction { missing.url = url }

        val f = open()
        val board = f.requireView().findViewById<LinearLayout>(R.id.boardLayout)
        // 6 cards in a square of side 3: rows of 3, 3 and none.
        assertEquals(listOf(3, 3, 0), (0 until board.childCount).map { (board.getChildAt(it) as LinearLayout).childCount })
        val pairs = pairs(f)
        assertEquals(listOf(2, 2, 2), pairs.map { it.size })
        assertTrue(pairs.all { File(it[0].path).isFile })
        // Card width is the smaller of 90 dp and a third of the screen width less 46 dp and three
        // 4 dp gaps; at 3 px per dp on a 1080 px screen that is min(270, (1080 − 138 − 36) / 3 =
        // 302) = 270, with height 270 × 5 / 4 = 337 in integer arithmetic.
        val width = minOf(DimensionUtils.dpToPx(activity, 90f),
            (DimensionUtils.screenWidth(activity) - DimensionUtils.dpToPx(activity, 46f) - DimensionUtils.dpToPx(activity, 4f) * 3) / 3)
        assertTrue(cards(f).all { it.view.layoutParams.width == width && it.view.layoutParams.height == width * 5 / 4 })

        // The preview: every card up, the countdown from 5, taps ignored.
        assertEquals(GameState.INPROCESS, f.gameState())
        assertTrue(cards(f).all { it.isRevealed })
        assertEquals("5", text(f, R.id.countdownText).text.toString())
        assertEquals(View.VISIBLE, text(f, R.id.countdownText).visibility)
        cards(f)[0].view.performClick()
        assertEquals(activity.getString(R.string.number_of_move, 0), text(f, R.id.moveCountText).text.toString())
        // 4900 ms in, still previewing; the next 100 ms reaches exactly 5 s and starts play.
        idle(4900)
        assertEquals(GameState.INPROCESS, f.gameState())
        idle(100)
        assertEquals(GameState.PLAY, f.gameState())
        assertEquals(View.INVISIBLE, text(f, R.id.countdownText).visibility)
        assertTrue(cards(f).none { it.isRevealed })

        // Back from a screen opened over the game, its view is made again with the same cards.
        CheckoutService.openSheet(activity, "s10", null)
        TestApp.waitUntil { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); screen() is SheetFragment }
        activity.onBackPressed()
        // The identity check makes sure the back step returned to this fragment and not to a new
        // game.
        TestApp.waitUntil { ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); screen() === f && f.view != null }
        assertEquals(listOf(2, 2, 2), pairs(f).map { it.size })
    }

    @Test
    fun pairsStayUpMismatchesTurnBackAndMovesAreSaved() {
        val f = open()
        idle(5000)
        // Six cards give three pairs, so a, b and c are three distinct images.
        val (a, b, c) = pairs(f)
        a[0].view.performClick()
        // Two cards of different pairs: a mismatch, counted and saved as one move at once.
        b[0].view.performClick()
        // Meanwhile a third card does not turn.
        c[0].view.performClick()
        assertTrue(a[0].isRevealed && b[0].isRevealed)
        assertFalse(c[0].isRevealed)
        assertEquals(activity.getString(R.string.number_of_move, 1), text(f, R.id.moveCountText).text.toString())
        assertEquals(1, sheet().savedMoveCount())
        // Half a second later the mismatched cards turn back face down.
        idle(500)
        assertFalse(a[0].isRevealed || b[0].isRevealed)

        // A card tapped twice is one card; a pair stays up.
        a[0].view.performClick()
        a[0].view.performClick()
        a[1].view.performClick()
        // Longer than the turn-back delay, so a matched pair would have turned down by now were it
        // not kept up.
        idle(1000)
        assertTrue(a.all { it.isRevealed && it.isMatched })
        assertEquals(2, sheet().savedMoveCount())
        assertEquals(activity.getString(R.string.number_of_move, 2), text(f, R.id.moveCountText).text.toString())
    }

    @Test
    fun winSavesTheBoardAndRestartStartsANewGame() {
        val f = open()
        idle(5000)
        val restart = f.requireView().findViewById<View>(R.id.restartButton)
        assertEquals(View.GONE, restart.visibility)
        // Restart is ignored while playing.
        restart.performClick()
        assertEquals(GameState.PLAY, f.gameState())
        // Flipping both cards of each pair in turn wins in three moves, one per pair, with no
        // mismatch.
        pairs(f).forEach { pair -> pair.forEach { it.view.performClick() } }
        assertEquals(GameState.WIN_OR_LOOSE, f.gameState())
        assertEquals(View.VISIBLE, restart.visibility)
        assertEquals(true, sheet().isFinished())
        assertEquals(3, sheet().savedMoveCount())
        val confetti = f.requireView().findViewById<ViewGroup>(R.id.confettiContainer)
        // Confetti is added after a delay: none at once, one view after 400 ms.
        assertEquals(0, confetti.childCount)
        idle(400)
        assertEquals(1, confetti.childCount)
        // A win also stores an image of the board as a file whose path the sheet keeps.
        assertTrue(File(sheet().savedImagePath()).isFile)

        // Restarting from the win resets the move counter and turns every card down before
        // dealing.
        restart.performClick()
        assertEquals(GameState.INPROCESS, f.gameState())
        assertEquals(View.GONE, restart.visibility)
        assertEquals(activity.getString(R.string.number_of_move, 0), text(f, R.id.moveCountText).text.toString())
        assertTrue(cards(f).none { it.isRevealed })
        // After the cards have turned down, they are dealt again and previewed.
        idle(500)
        assertTrue(cards(f).all { it.isRevealed && !it.isMatched })
        assertEquals(View.VISIBLE, text(f, R.id.countdownText).visibility)
        idle(5000)
        assertEquals(GameState.PLAY, f.gameState())
    }

    @Test
    fun reopeningAFinishedGameShowsItsBoardAndMoves() {
        // Seeds a game won in 7 moves with a saved 40 × 40 board image, as a finished game leaves
        // its progress record.
        val path = ImageFiles.saveBitmap(activity, Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "g1")
        activity.dao.realm.executeTransaction {
            AddressSaver(it).progress().markWon("g1", 7)
            AddressSaver(it).progress().setImagePath("g1", path)
        }
        val f = open()
        assertEquals(GameState.WIN_OR_LOOSE, f.gameState())
        assertEquals(activity.getString(R.string.number_of_move, 7), text(f, R.id.moveCountText).text.toString())
        val board = f.requireView().findViewById<LinearLayout>(R.id.boardLayout)
        // A finished game shows the saved image as the board's background, with the cards hidden.
        assertTrue(board.background is BitmapDrawable)
        assertTrue(cards(f).all { it.view.visibility == View.INVISIBLE })
        assertEquals(View.INVISIBLE, text(f, R.id.countdownText).visibility)

        // Play resumes after a restart.
        f.requireView().findViewById<View>(R.id.restartButton).performClick()
        // Restart shows the cards again, face up for the preview, and drops the saved background.
        assertTrue(cards(f).all { it.view.visibility == View.VISIBLE && it.isRevealed })
        assertFalse(board.background is BitmapDrawable)
    }
}
