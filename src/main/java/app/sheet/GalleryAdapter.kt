/*
 * Grid adapter for a sheet's photos. Each cell is a square-cropped ImageView loaded with Picasso,
 * from the stored local copy when there is one and from the photo's address otherwise. A tap opens
 * the photo viewer at that cell's position.
 */
package app.sheet

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.mirivia.app720.app.AppActivity
import com.mirivia.db.entities.SheetPhoto
import com.squareup.picasso.Picasso
import models.MediaFile
import services.CheckoutService
import storage.querySheetFile
import utils.DimensionUtils
import java.io.File

/** A gallery sheet's photos as a grid of squares; a photo opens the full-screen pager there. */
class GalleryAdapter(private val activity: AppActivity, private val sheetId: String) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var items: List<SheetPhoto> = emptyList()

    fun setItems(items: List<SheetPhoto>) {
        // Copied, so later changes to the caller's list do not alter the grid between refreshes.
        this.items = items.toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Cell height is the screen width divided by the column count, so a 1080 px wide screen
        // gives 360 px tall cells; the cell width comes from the grid span.
        val size = DimensionUtils.screenWidth(activity) / columns
        val view = ImageView(activity).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size)
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val photo = items[position]
        val view = holder.itemView as ImageView
        val local = activity.dao.realm.querySheetFile(MediaFile.defaultImageType, sheetId, photo.id).findFirst()
        // A local record with an empty path counts as absent.
        val request = if (local != null && local.path.isNotEmpty()) Picasso.get().load(File(local.path))
        else if (photo.url().isNotBlank()) Picasso.get().load(photo.url()) else null
        // With neither source the view is cleared, so a reused cell does not keep another photo.
        request?.fit()?.centerCrop()?.into(view) ?: view.setImageDrawable(null)
        view.contentDescription = photo.legend()
        // The position is read when the cell is tapped rather than captured when it is bound.
        view.setOnClickListener { CheckoutService.openPhoto(activity, sheetId, holder.bindingAdapterPosition) }
    }

    companion object {
        /** As the grid of fragment_sheet. */
        const val columns = 3
    }
}
