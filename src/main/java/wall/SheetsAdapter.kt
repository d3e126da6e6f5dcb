/*
 * Adapter for a horizontal carousel that binds each entry either as a product sheet or as the app
 * itself. Product entries show their name and main image and open the sheet when clicked. Any
 * other entry shows the app's name and image from appPreferences. setItems swaps the whole list
 * and redraws every row.
 */
package wall

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.squareup.picasso.Picasso
import models.Product2
import services.CheckoutService

/**
 * The wall's carousel of highlighted sheets, square items of itemSize; a String item stands for
 * the app's own image.
 */
class SheetsAdapter(
    private val activity: AppActivity,
    private val itemSize: Int,
    private val screenWidth: Int
) : RecyclerView.Adapter<SheetsAdapter.ViewHolder>() {
    /**
     * Holds Product2 entries and other placeholders. Only Product2 is checked; everything else
     * takes the app-image branch.
     */
    private var items: MutableList<Any?> = ArrayList()

    class ViewHolder(val layout: FrameLayout, val image: ImageView, val title: TextView) : RecyclerView.ViewHolder(layout)

    fun setItems(items: MutableList<Any?>) {
        // The caller's list is kept by reference, not copied. Later changes to it show up only
        // after the next notify.
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The width is capped at the screen width and the height always stays itemSize. For
        // example, itemSize 900 on a 720px screen gives a 720×900 cell.
        val layout = FrameLayout(activity).apply { layoutParams = RecyclerView.LayoutParams(itemSize.coerceAtMost(screenWidth), itemSize) }
        val image = ImageView(activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
        val title = TextView(activity).apply {
            setTextColor(Color.WHITE)
            // A semi-transparent black strip behind the title keeps white text readable over any
            // image.
            setBackgroundColor(0x99000000.toInt())
        }
        layout.addView(image, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        layout.addView(title, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        return ViewHolder(layout, image, title)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The image is the one flagged isMain, or else the first image, or else none. A product
        // with no images yields a null URL.
        val url = if (item is Product2) {
            holder.title.text = item.name
            (item.images.firstOrNull { it.isMain } ?: item.images.firstOrNull())?.url()
        } else {
            holder.title.text = activity.appPreferences.name
            activity.appPreferences.appImageUrl
        }
        if (!url.isNullOrBlank()) Picasso.get().load(url).into(holder.image)
        // Non-product items get a null listener, which removes any listener a recycled holder
        // still carries.
        holder.layout.setOnClickListener(if (item is Product2) View.OnClickListener { CheckoutService.openSheet(activity, item.id, null) } else null)
    }
}
