/*
 * Reserves space for top and bottom dividers around RecyclerView items and paints them.
 * getItemOffsets and onDraw ask the provider the same questions for each adapter position, so the
 * reserved space and the drawing stay in step. The space reserved equals the drawable's intrinsic
 * height.
 */
package ui

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import divider.Divider
import provider.DividerProvider

/**
 * Draws dividers above and below items: the provider's for each position, or the one drawable
 * below every item.
 */
class DividerDecoration(private val provider: DividerProvider) : RecyclerView.ItemDecoration() {
    /**
     * Wraps a single drawable in a provider that supplies only getBottomDivider; a null drawable
     * means no divider.
     */
    constructor(drawable: Drawable?) : this(object : DividerProvider {
        // Creates a new Divider on each call, always wrapping the same drawable.
        override fun getBottomDivider(position: Int): Divider? = drawable?.let { Divider.DrawableDivider(it) }
    })

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position, such as one being removed, keeps zero offsets.
        if (position == RecyclerView.NO_POSITION) return
        // A missing divider or drawable takes no space; a 2px drawable sets the top offset to 2.
        outRect.top = provider.getTopDivider(position)?.drawable?.intrinsicHeight ?: 0
        outRect.bottom = provider.getBottomDivider(position)?.drawable?.intrinsicHeight ?: 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // Only attached children are visited, so items off screen cost nothing.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION) continue
            provider.getTopDivider(position)?.drawable?.let {
                // Fills the top offset space just above the child, across the child's width.
                it.setBounds(child.left, child.top - it.intrinsicHeight, child.right, child.top)
                it.draw(c)
            }
            provider.getBottomDivider(position)?.drawable?.let {
                // Fills the bottom offset space just below the child.
                it.setBounds(child.left, child.bottom, child.right, child.bottom + it.intrinsicHeight)
                it.draw(c)
            }
        }
    }
}
