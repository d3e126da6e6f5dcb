package app.memory

import android.animation.Animator
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.mirivia.lessines.R
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.github.clans.fab.FloatingActionButton
import com.github.jinatonic.confetti.CommonConfetti
import database.AddressSaver
import utils.DimensionUtils
import game.BaseGameFragment
import game.BaseGameFragment.GameState
import model.ImageContent
import storage.ImageFiles
import storage.QueryHelper
import app.res.ViewIds
import java.util.Collections
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * Implements Animator.AnimatorListener only so that each fade-in of the countdown digit can call
 * back into onAnimationEnd, which steps the countdown and starts the next fade.
 */
class MemoryFragment : BaseGameFragment(), Animator.AnimatorListener {
    companion object {
        val TAG = "MemoryFragment"
        private val SHEET_ID_ARG = "sheetId"
        private val CATEGORY_ID_ARG = "categoryId"

        /**
         * Stores sheetId and categoryId in the arguments Bundle under the two keys above;
         * categoryId may be null and is stored as given.
         */
        fun newInstance(sheetId: String, categoryId: String?): MemoryFragment {
            return MemoryFragment().apply {
                arguments = Bundle().apply {
                    putString(SHEET_ID_ARG, sheetId)
                    putString(CATEGORY_ID_ARG, categoryId)
                }
            }
        }
    }

    /**
     * Holds the cards in row-major creation order. It is replaced as a whole in onViewCreated, and
     * click handlers read it at click time, so they always see the full list.
     */
    private var cards = listOf<MemoryCard>()
    /**
     * Holds the first card turned in the current turn. secondCard can only be set while this is
     * set and refers to a different card.
     */
    private var firstCard: MemoryCard? = null
    private var secondCard: MemoryCard? = null
    /**
     * Counts completed pairs of turns. It is written to storage after every pair and shown through
     * updateMoveText.
     */
    private var moveCount = 0
    /**
     * Set to 5 when a countdown starts and decremented in onAnimationEnd after each digit's
     * fade-in.
     */
    private var countdown = 0
    /**
     * Stays true while a mismatched pair waits to flip back, so clicks in that window are ignored.
     */
    private var busy = false
    private var countdownAnimation: YoYo.YoYoString? = null
    private val handler = Handler()

    /**
     * Posted 5000 ms after the countdown starts. It turns every card face down, hides the digit
     * and switches to PLAY, which is the only state in which card clicks count.
     */
    private val startPlayingRunnable = Runnable {
        flipAllCards(false)
        requireView().findViewById<TextView>(ViewIds.countdownText).visibility = View.INVISIBLE
        setGameState(GameState.PLAY)
    }

    /**
     * Runs 500 ms after a restart flips the revealed cards back. It deals freshly shuffled paths
     * and calls startCountdown again, which now takes the countdown branch because the cards are
     * face down.
     */
    private val rebuildRunnable = Runnable {
        assignCardPaths()
        startCountdown()
    }

    private val celebrateRunnable = Runnable {
        val layout = requireView().findViewById<RelativeLayout>(ViewIds.confettiContainer)
        val width = layout.width
        val height = layout.height
        // Confetti bursts from the horizontal centre at y = -200, above the container's top edge,
        // in the single placeholder colour. No pieces are present at the start; the emitter then
        // runs for 500 ms at 175 per second, giving about 87 pieces, each living 3000 ms.
        CommonConfetti.explosion(layout, width / 2, -200, intArrayOf(placeholderColor())).confettiManager.setNumInitialCount(0)
            .setBound(Rect(0, 0, width, height)).setVelocityY(500f, -500f).setEmissionDuration(500L)
            .setEmissionRate(175f).setTTL(3000L).animate()
    }

    /**
     * Posted after a mismatch. Both cards are set when it is posted, so the non-null assertions
     * hold. It turns them back, clears the selection and lets clicks through again.
     */
    private val resetCardsRunnable = Runnable {
        val first = firstCard!!
        val second = secondCard!!
        flipCard(first, false)
        flipCard(second, false)
        firstCard = null
        secondCard = null
        busy = false
    }

    private var paths = mutableListOf<String>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        return inflater.inflate(R.layout.fragment_memory, container, false)
    }

    /**
     * Saves the board while the view still exists, then removes pending callbacks so none of them
     * call requireView after the view is gone.
     */
    override fun onDestroyView() {
        saveBoardImage()
        countdownAnimation?.stop()
        handler.removeCallbacks(rebuildRunnable)
        handler.removeCallbacks(startPlayingRunnable)
        handler.removeCallbacks(celebrateRunnable)
        super.onDestroyView()
    }

    /**
     * With flip true the back view animates out and the front animates in; with false it is the
     * reverse. isRevealed changes at once, before the animation ends, so click logic sees the new
     * state right away.
     */
    fun flipCard(card: MemoryCard?, flip: Boolean) {
        if (flip == false) {
            card!!.flipOutAnimator.setTarget(card.frontView)
            card.flipInAnimator.setTarget(card.backView)
            card.flipOutAnimator.start()
            card.flipInAnimator.start()
        } else {
            card!!.flipOutAnimator.setTarget(card.backView)
            card.flipInAnimator.setTarget(card.frontView)
            card.flipOutAnimator.start()
            card.flipInAnimator.start()
        }
        card.isRevealed = flip
    }

    fun flipAllCards(flip: Boolean) {
        cards.forEach { flipCard(it, flip) }
    }

    /**
     * Only acts when the sheet record exists, is enabled and is not read-only. Face-down cards get
     * a gray back, then every card is snapped to its final face without animation, so the drawing
     * cache captures a settled board.
     */
    fun saveBoardImage() {
        appContext().appGraph().sheetDao.findById(sheetId())?.let { product ->
            if (product.isEnabled() && product.isReadOnly() == false) { 
                cards.forEach { card -> 
                    if (card.isRevealed == false) {
                        card.backImage.hierarchy.setPlaceholderImage(ColorDrawable(Color.GRAY))
                    }
                    setCardFace(card, card.isRevealed)
                } 
                val layout = requireView().findViewById<LinearLayout>(ViewIds.boardLayout)
                layout.isDrawingCacheEnabled = true
                val cacheBitmap = layout.drawingCache
                val fileName = ImageFiles.saveBitmap(appContext(), cacheBitmap, product.id)
                // An empty file name means nothing was saved, and then no image path is recorded.
                if (fileName.isNotEmpty()) {
                    appContext().appGraph().realm.executeTransactionAsync { realm ->
                        AddressSaver(realm).progress().setImagePath(sheetId(), fileName)
                    }
                }
            }
        }
    }

    /**
     * Hides the cards so that only the decoded snapshot, set as the board's background, is
     * visible.
     */
    fun setBackgroundImage(path: String) {
        hideAllCardViews()
        val bitmap = BitmapFactory.decodeFile(path)
        val drawable = BitmapDrawable(resources, bitmap)
        requireView().findViewById<LinearLayout>(ViewIds.boardLayout).background = drawable
    }

    /**
     * Sets alpha and rotation directly, with no animation, giving an immediate face-up or
     * face-down card.
     */
    fun setCardFace(memoryCardData: MemoryCard, faceUp: Boolean) { 
        if (faceUp) {
            memoryCardData.frontView.alpha = 1f
            memoryCardData.frontView.rotationY = 0f
            memoryCardData.backView.alpha = 0f
        } else {
            memoryCardData.backView.alpha = 1f
            memoryCardData.backView.rotationY = 180f
            memoryCardData.frontView.alpha = 0f
        }
        memoryCardData.isRevealed = faceUp 
    }

    /**
     * Reverses setBackgroundImage by showing the cards again and painting the board white.
     */
    fun resetBoardBackground() {
        showAllCards()
        val layout = requireView().findViewById<LinearLayout>(ViewIds.boardLayout)
        layout.setBackgroundColor(Color.WHITE)
    }

    /**
     * Clears both flags and loads the front image from a file-scheme URI built from the path.
     * Cards later match on this path string.
     */
    fun bindCard(memoryCardData: MemoryCard, path: String) {
        memoryCardData.isRevealed = false
        memoryCardData.isMatched = false
        memoryCardData.path = path
        val uriBuilder = Uri.Builder().scheme("file")
        uriBuilder.path(memoryCardData.path)
        memoryCardData.frontImage.setImageURI(uriBuilder.build())
        memoryCardData.backImage.hierarchy.setPlaceholderImage(ColorDrawable(placeholderColor()))
    }

    fun hideAllCardViews() {
        cards.forEach { it.view.visibility = View.INVISIBLE }
    }

    /**
     * Card i gets element i of a new shuffle. This needs at least as many paths as cards;
     * onViewCreated creates exactly one card per path.
     */
    private fun assignCardPaths() {
        val shuffledPaths = ShuffledList(paths)
        for (i in cards.indices) {
            bindCard(cards[i], shuffledPaths[i])
        }
    }

    fun loadPaths() {
            // A view made again on this same fragment loads the paths anew.
            paths.clear()
            // Each item whose image content is found adds its path twice, forming a pair. For
            // example, 8 such items give 16 paths and 16 cards. Items without content add nothing.
            currentProduct()?.let { product ->
                product.items()?.forEach { item ->
                    QueryHelper.query(
                        appContext().appGraph().realm,
                        ImageContent.modelClass(),
                        product.id,
                        item.contentId()
                    ).findFirst()?.let { content ->
                        paths.add((content as ImageContent).imagePath())
                        // This second add is the matching twin.
                        paths.add(content.imagePath())
                    }
                }
        }
    }

    /**
     * Sets INPROCESS before building anything, so clicks are ignored until the countdown hands
     * over to PLAY.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        currentProduct()?.let { product ->
            setGameState(GameState.INPROCESS)
            loadPaths()
            firstCard = null
            secondCard = null
            busy = false
            requireView().findViewById<TextView>(ViewIds.titleText).text = product.name
            // Restart only responds once the game has ended.
            requireView().findViewById<FloatingActionButton>(ViewIds.restartButton).setOnClickListener {
                if (gameState() == GameState.WIN_OR_LOOSE) {
                    resetForNewGame()
                }
            }
            val shuffledPaths = paths.shuffled()
            // Uses the same count for rows and columns. With 16 paths that is ceil(4.0) = 4, a 4x4
            // grid. With 12 paths it is ceil(3.46) = 4: three rows fill up and the fourth row
            // layout is added but stays empty.
            val rows = ceil(sqrt(shuffledPaths.count().toDouble())).toInt()
            // Takes the screen width, minus 46dp, minus 4dp per row, divided by rows. At a density
            // of 3 on a 1080 px screen with 4 rows, that is (1080 - 138 - 48) / 4 = 223 px. This
            // is under the 90dp (270 px) cap, so the height becomes 223 * 5 / 4 = 278 px.
            val baseCardWidth =
                ((DimensionUtils.screenWidth(appContext()) - DimensionUtils.dpToPx(appContext(), 46f) - (DimensionUtils.dpToPx(appContext(), 4f)) * rows) / rows) 
            val maxCardWidth = DimensionUtils.dpToPx(appContext(), 90f)
            val cardWidth = if (baseCardWidth > maxCardWidth) maxCardWidth else baseCardWidth 
            val cardHeight = (cardWidth * 5) / 4 
            // A single placeholder drawable is shared by every card created below.
            val placeholderImage = ColorDrawable(placeholderColor())
            val newCards = mutableListOf<MemoryCard>()
            for (row in 0 until rows) {
                val rowParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                val rowLayout = LinearLayout(appContext())
                rowLayout.layoutParams = rowParams
                requireView().findViewById<LinearLayout>(ViewIds.boardLayout).addView(rowLayout)
                for (col in 0 until rows) {
                    // Counts in row-major order. The break ends a row once the paths run out,
                    // which leaves the last row short.
                    val index = row * rows + col
                    if (index >= paths.size) {
                        break
                    }
                    val memCard = MemoryCard(appContext(), layoutInflater.inflate(R.layout.memory_card, rowLayout, false))
                    newCards.add(memCard)
                    memCard.backImage.hierarchy.setPlaceholderImage(placeholderImage)
                    memCard.view.layoutParams = LinearLayout.LayoutParams(cardWidth, cardHeight)
                    bindCard(memCard, shuffledPaths[index])
                    memCard.view.setOnClickListener {
                        // A click counts only in PLAY while not busy, and only on a face-down
                        // card. Matched cards stay revealed, so they are ignored. A third card
                        // clicked while both slots are filled changes nothing.
                        if (gameState() == GameState.PLAY && busy == false) {
                            if (memCard.isRevealed != true) { 
                                if (firstCard == null) {
                                    firstCard = memCard
                                    flipCard(firstCard!!, true)
                                } else if (secondCard == null && firstCard != memCard) {
                                    secondCard = memCard
                                    flipCard(secondCard!!, true)
                                }
                                val theFirstCard = firstCard
                                val theSecondCard = secondCard
                                // Once both slots are filled the turn is complete. The move is
                                // counted, shown and written in a blocking transaction, then the
                                // sheet record is read again.
                                if (theFirstCard != null && theSecondCard != null) {
                                    moveCount++
                                    requireView().findViewById<TextView>(ViewIds.moveCountText).text =
                                        appContext().getString(R.string.number_of_move, moveCount)
                                    appContext().appGraph().realm.executeTransaction { realm ->
                                        AddressSaver(realm).progress().setMoveCount(sheetId(), moveCount)
                                    }
                                    setProduct(appContext().appGraph().sheetDao.findById(sheetId()))
                                    // The twins from loadPaths share the same path string, so a
                                    // pair is recognised by comparing paths, ignoring case.
                                    if (theFirstCard.path.equals(theSecondCard.path, ignoreCase = true)) {
                                        theFirstCard.isMatched = true
                                        theSecondCard.isMatched = true

                                        var complete = true
                                        // The game is complete only when every card in cards is
                                        // matched. Otherwise the slots are cleared and the matched
                                        // pair stays face up.
                                        cards.forEach { if (it.isMatched == false) complete = false }
                                        if (complete) {
                                            onGameWon()
                                        } else {
                                            firstCard = null
                                            secondCard = null
                                        }
                                    } else {
                                        // On a mismatch, clicks are blocked and both cards flip
                                        // back after 500 ms.
                                        busy = true
                                        handler.postDelayed(
                                            resetCardsRunnable,
                                            500 
                                        )
                                    }
                                }
                            }
                        }
                    }
                    rowLayout.addView(memCard.view)
                }
            }
            cards = newCards
            // An unfinished sheet starts the memorising countdown. A finished one restores the
            // saved move count and end state and, if a snapshot path exists, shows that image in
            // place of the cards.
            if (product.isFinished() == false) {
                startCountdown()
            } else {
                moveCount = product.savedMoveCount()
                updateMoveText()
                setGameState(GameState.WIN_OR_LOOSE)
                if (product.isFinished() == true && product.savedImagePath().isNotEmpty()) {
                    setBackgroundImage(product.savedImagePath())
                }
            }
        }
    }

    /**
     * After a win every card is revealed, so startCountdown takes the rebuild branch. After a
     * restored finished game the cards are face down, so the countdown starts directly with the
     * current deal.
     */
    fun resetForNewGame() {
        resetBoardBackground()
        clearGameTimers()
        hideOverlays()
        startCountdown()
    }

    fun startCountdown() {
        setGameState(GameState.INPROCESS)
        moveCount = 0
        updateMoveText()
        firstCard = null
        secondCard = null
        // Only the first card is checked, and it stands for the whole board. This needs at least
        // one card.
        if (cards.get(0).isRevealed != true) {
            // All faces are shown for memorising. Digits 5 down to 0 each fade in over 1000 ms,
            // and play starts after 5000 ms.
            flipAllCards(true)
            countdown = 5
            val text = "" + countdown
            val countView = requireView().findViewById<TextView>(ViewIds.countdownText)
            countView.text = text
            countdownAnimation = YoYo
                .with(Techniques.FadeIn)
                .duration(1000)
                .withListener(this).playOn(countView)
            countView.visibility = View.VISIBLE
            handler.postDelayed(startPlayingRunnable, 5000 
            )
        } else {
            // The revealed board is turned down first, and rebuildRunnable deals new paths once
            // that 500 ms flip is over.
            clearGameTimers()
            flipAllCards(false)
            requireView().findViewById<TextView>(ViewIds.moveCountText).text =
                appContext().getString(R.string.number_of_move, moveCount)
            handler.postDelayed(rebuildRunnable, 500)
        }
    }

    fun updateMoveText() {
        val textView = requireView().findViewById<TextView>(ViewIds.moveCountText)
        textView.text = appContext().getString(R.string.number_of_move, moveCount)
    }

    fun showAllCards() {
        cards.forEach { it.view.visibility = View.VISIBLE }
    }

    /**
     * The snapshot is taken while all cards are face up, before the win is stored with the final
     * move count. The confetti follows 400 ms later.
     */
    fun onGameWon() {
        saveBoardImage()
        setGameState(GameState.WIN_OR_LOOSE)
        appContext().appGraph().realm.executeTransaction { realm ->
            AddressSaver(realm).progress().markWon(sheetId(), moveCount)
        }
        setProduct(appContext().appGraph().sheetDao.findById(sheetId()))
        finishGame()
        handler.postDelayed(celebrateRunnable, 400 
        )
    }

    /**
     * Not needed; it exists only to satisfy the listener interface.
     */
    override fun onAnimationRepeat(animation: Animator) = Unit

    /**
     * Uses the nullable view, because this callback can arrive after the view is destroyed. After
     * digit 0 finishes, countdown becomes -1 and the text is reset to "5" for the next countdown.
     * startPlayingRunnable hides the text at 5000 ms, around when the 0 begins to fade in.
     */
    override fun onAnimationEnd(animation: Animator) {
        view?.findViewById<TextView>(ViewIds.countdownText)?.let { textView ->
            countdown--
            if (countdown >= 0) {
                textView.text = "" + countdown
                countdownAnimation = YoYo
                    .with(Techniques.FadeIn)
                    .duration(1000)
                    .withListener(this).playOn(textView)
            } else {
                textView.text = "5"
            }
        }
    }

    /**
     * Not needed; it exists only to satisfy the listener interface.
     */
    override fun onAnimationCancel(animation: Animator) = Unit

    override fun onAnimationStart(animation: Animator) = Unit

    // Copy of the given paths in random order.
    private class ShuffledList(paths: List<String>): ArrayList<String>(paths) {
        /**
         * Only the copy is shuffled, so the order of paths stays unchanged.
         */
        init {
            Collections.shuffle(this)
        }
    }

}
