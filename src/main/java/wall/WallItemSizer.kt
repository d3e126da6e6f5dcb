/*
 * Item decoration for the wall's carousel. It sets the size the adapter gives each item and adds
 * equal spacing around every item.
 */
package wall

import android.graphics.Rect
import android.view.View
import android.view.WindowManager
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.MyApplication
import utils.DimensionUtils

/**
 * Sizes the carousel's items to most of the screen width, so the next one peeks in, and spaces
 * them.
 */
class WallItemSizer(private val app: MyApplication, private val wm: WindowManager) : RecyclerView.ItemDecoration() {
    /**
     * Converted once, when the decoration is created.
     */
    private val spacing = DimensionUtils.dpToPx(app, 8f)

    /**
     * Three quarters of the screen width, using integer division: 1080px gives 810.
     */
    fun itemSize(): Int = DimensionUtils.screenWidth(app) * 3 / 4

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Every side of every item gets the spacing, so two neighbours are 16dp apart while the
        // list's edges get 8dp.
        outRect.set(spacing, spacing, spacing, spacing)
    }
}
