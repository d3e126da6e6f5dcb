/*
 * A full-screen pager of a sheet's photos that opens at a given index. newInstance stores the
 * sheet id and start position. The pager in fragment_photos gets a SliderAdapter that fills each
 * page with a zoomable image and its legend, loaded from the local copy when one is stored and
 * from the photo's address otherwise. The title is the sheet's name, read from the database each
 * time it is asked for.
 */
package app.sheet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.ui.TitledFragment
import com.github.chrisbanes.photoview.PhotoView
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.app.adapters.SliderAdapter
import com.mirivia.app720.common.util.ViewPagerCustomDuration
import com.mirivia.db.entities.SheetPhoto
import com.mirivia.lessines.R
import com.squareup.picasso.Picasso
import models.MediaFile
import storage.querySheetFile
import utils.TextViewUtils
import java.io.File

/** A sheet's photos full screen, one per page, zoomable, from the given one. */
class PhotoPagerFragment : Fragment(), TitledFragment {
    /**
     * Getters rather than stored values, so they are evaluated only when used, once the fragment
     * is attached.
     */
    private val activity get() = requireActivity() as AppActivity
    /**
     * The !! fails if the fragment was built without newInstance.
     */
    private val sheetId get() = requireArguments().getString(sheetIdKey)!!

    companion object {
        private const val sheetIdKey = "sheet_id"
        private const val positionKey = "position"

        fun newInstance(sheetId: String, position: Int) = PhotoPagerFragment().apply {
            arguments = Bundle().apply {
                putString(sheetIdKey, sheetId)
                putInt(positionKey, position)
            }
        }
    }

    override fun isBackEnabled() = true

    /**
     * Empty when the sheet is no longer stored.
     */
    override fun getTitle(): String = activity.dao.sheetDao.findById(sheetId)?.name ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_photos, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val pager = view.findViewById<ViewPagerCustomDuration>(R.id.viewPagerPhotos)
        // The page binder ignores its third argument, the position.
        val adapter = SliderAdapter(activity, { page: View, photo: SheetPhoto, _: Int ->
            val image = page.findViewById<PhotoView>(R.id.imageViewSheetPhoto)
            image.isZoomable = true
            TextViewUtils.setText(page.findViewById<TextView>(R.id.textViewPhotoLegend), photo.legend())
            val local = activity.dao.realm.querySheetFile(MediaFile.defaultImageType, sheetId, photo.id).findFirst()
            val request = if (local != null && local.path.isNotEmpty()) Picasso.get().load(File(local.path))
            else if (photo.url().isNotBlank()) Picasso.get().load(photo.url()) else null
            // With no image source the image is cleared.
            request?.into(image) ?: image.setImageDrawable(null)
        }, R.layout.holder_image_sheet, autoSlide = false, pager = pager)
        pager.adapter = adapter
        // A missing sheet gives an empty pager.
        adapter.setItems(activity.dao.sheetDao.findById(sheetId)?.images?.toList() ?: emptyList(), false)
        // The start page is set after the items, so it refers to a page that already exists.
        pager.currentItem = requireArguments().getInt(positionKey)
    }
}
