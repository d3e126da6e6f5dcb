/*
 * Holds one memory card's two faces, their flip animators and the card's game state. The revealed
 * and matched flags and the image path are plain fields that the caller keeps up to date.
 */
package app.memory

import android.animation.Animator
import android.animation.AnimatorInflater
import android.content.Context
import android.view.View
import com.facebook.drawee.view.SimpleDraweeView
import com.mirivia.lessines.R

/** A card of the memory board (layout memory_card): its picture on the front, the app's colour on the back. */
class MemoryCard(context: Context, val view: View) {
    val frontImage: SimpleDraweeView = view.findViewById(R.id.cardFront)
    val backImage: SimpleDraweeView = view.findViewById(R.id.cardBack)
    val frontView: View = frontImage
    /**
     * The same two image views typed as plain Views, used for camera distance and as animator
     * targets.
     */
    val backView: View = backImage

    /** The face turning away and the face turning in; MemoryFragment.flipCard sets their targets. */
    val flipOutAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.card_flip_out)
    val flipInAnimator: Animator = AnimatorInflater.loadAnimator(context, R.animator.card_flip_in)

    /**
     * Both flags start false.
     */
    var isRevealed = false
    var isMatched = false
    var path = ""

    init {
        // Far enough that the turning face is not cut by the screen.
        val distance = 8000 * context.resources.displayMetrics.density
        frontView.cameraDistance = distance
        backView.cameraDistance = distance
    }
}
