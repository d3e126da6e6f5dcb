package game

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.res.ViewIds
import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.mirivia.app720.MyApplication
import com.mirivia.app720.app.AppActivity
import models.Product2
import theme.ThemeColors

/**
 * A game of a sheet (argument "sheetId"): its sheet, its state, and the overlays over its board (the restart
 * button, the confetti) that a game's layout holds under the ids restartButton and confettiContainer.
 */
abstract class BaseGameFragment : Fragment() {
    enum class GameState { PLAY, INPROCESS, WIN_OR_LOOSE }

    private var product: Product2? = null
    private var gameState = GameState.INPROCESS
    private var overlayAnimation: YoYo.YoYoString? = null

    fun appContext(): MyApplication = requireContext().applicationContext as MyApplication

    fun sheetId(): String = requireArguments().getString("sheetId")!!

    fun currentProduct(): Product2? = product

    fun setProduct(product: Product2?) {
        this.product = product
    }

    /** Each new view shows the sheet as stored now. */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        product = appContext().appGraph().sheetDao.findById(sheetId())
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onDestroyView() {
        clearGameTimers()
        super.onDestroyView()
    }

    fun gameState(): GameState = gameState

    /** The restart button shows while the game is over, so that a finished game reopened can be played again. */
    fun setGameState(state: GameState) {
        gameState = state
        view?.findViewById<View>(ViewIds.restartButton)?.visibility =
            if (state == GameState.WIN_OR_LOOSE) View.VISIBLE else View.GONE
    }

    /** The cards' backs and the confetti take the app's colour. */
    fun placeholderColor(): Int = ThemeColors.accentColor((requireActivity() as AppActivity).appPreferences)

    /** A game just won: the confetti container shows and the restart button bounces in. */
    fun finishGame() {
        clearGameTimers()
        requireView().findViewById<View>(ViewIds.confettiContainer).visibility = View.VISIBLE
        val restart = requireView().findViewById<View>(ViewIds.restartButton)
        restart.visibility = View.VISIBLE
        overlayAnimation = YoYo.with(Techniques.BounceIn).duration(700).playOn(restart)
    }

    /** Stops the overlay animation still running. */
    fun clearGameTimers() {
        overlayAnimation?.stop()
        overlayAnimation = null
    }

    /** Hides the restart button and the confetti still falling. */
    fun hideOverlays() {
        requireView().findViewById<View>(ViewIds.restartButton).visibility = View.GONE
        requireView().findViewById<View>(ViewIds.confettiContainer).visibility = View.INVISIBLE
    }
}
