/*
 * Draws thin gaps in one of two modes chosen by constructor. Without an adapter, every cell gets a
 * gap on all sides and the whole list is painted in the theme colour, which shows through those
 * gaps. With a SheetAdapter, only items before the last get a bottom gap, and a light grey line is
 * painted in it.
 */
package app.decoration

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.sheet.SheetAdapter
import database.AddressSaver
import queries.RealmQueries
import theme.ThemeColors

/**
 * Thin painted gaps: for a gallery's grid, of the app's colour around each photo; for a sheet's
 * list, a light line under each item but the last.
 */
class GalleryItemDecoration private constructor(private val adapter: SheetAdapter?, color: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    /**
     * Falls back to white when no app preference row is stored.
     */
    constructor(graph: AddressSaver) : this(null, RealmQueries.appPreferenceQuery(graph.realm).findFirst()?.let { ThemeColors.mainColor(it) } ?: Color.WHITE)

    constructor(adapter: SheetAdapter) : this(adapter, Color.rgb(230, 230, 230))

    /**
     * Density truncated to whole pixels and never below 1, so density 2.75 gives a 2 px gap.
     */
    private fun gap(view: View) = view.resources.displayMetrics.density.toInt().coerceAtLeast(1)

    private fun hasLine(parent: RecyclerView, view: View) =
        parent.getChildAdapterPosition(view).let { it != RecyclerView.NO_POSITION && it < adapter!!.itemCount - 1 }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val gap = gap(view)
        // In gallery mode every side gets the gap, so two neighbouring cells sit two gaps apart.
        if (adapter == null) outRect.set(gap, gap, gap, gap) else if (hasLine(parent, view)) outRect.set(0, 0, 0, gap)
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // ItemDecoration.onDraw paints beneath the children, so filling the whole parent leaves
        // colour visible only in the offsets.
        if (adapter == null) return c.drawRect(0f, 0f, parent.width.toFloat(), parent.height.toFloat(), paint)
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The line fills exactly the bottom offset reserved in getItemOffsets.
            if (hasLine(parent, child)) c.drawRect(child.left.toFloat(), child.bottom.toFloat(), child.right.toFloat(), (child.bottom + gap(child)).toFloat(), paint)
        }
    }
}
