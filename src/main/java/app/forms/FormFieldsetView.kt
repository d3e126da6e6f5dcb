/*
 * Lays out a form section as a titled, vertical container that can also group image fields into
 * centered horizontal rows of `columnCount` cells. The constructor inflates the section layout and
 * fills in the title and description. `addImageView` then appends each image to the current row,
 * or starts a new row once the current one is full, and sizes its photo to a square share of the
 * screen width. The section itself holds no answer: it always validates and always reports an
 * empty value.
 */
package app.forms

import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.mirivia.lessines.R
import fragments.FormFragment
import utils.DimensionUtils

/**
 * `columnCount` sets both how many images one row holds and the divisor for each photo's side
 * length, so it has to be greater than zero before `addImageView` is called.
 */
class FormFieldsetView(context: Context, attrs: AttributeSet?, defStyle: Int, required: Boolean, title: String?, description: String?,
    val columnCount: Int,
    formFragment: FormFragment): LinearLayout(context, attrs, defStyle), FormField {

    val textViewTitle: TextView
    val textViewDescription: TextView

    init {
        setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setOrientation(LinearLayout.VERTICAL)

        inflate(context, R.layout.g_form_fieldset, this)

        textViewTitle = findViewById<View>(R.id.textViewTitle) as TextView
        textViewDescription = findViewById<View>(R.id.textViewDescription) as TextView

        setTitleText(textViewTitle, title, required, formFragment.labelSize(), formFragment.labelColor())
        setDescriptionText(textViewDescription, description)
    }

    fun addImageView(imageView: FormImageView) {
        // Only the last child is checked, so images fill rows in the order they are added. A row
        // is never revisited once a newer child follows it.
        val lastView = getChildAt(childCount - 1)

        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val point = Point()
        display.getSize(point)

        // Screen width minus the side margins and the horizontal padding of every column
        var columnsSize = point.x - DimensionUtils.dpToPx(context, 44F) - DimensionUtils.dpToPx(context, 4F) * 2 * columnCount

        // Rows are reused only while they hold fewer than `columnCount` images. With 3 columns,
        // the 4th image starts a second row.
        if(lastView is LinearLayout && lastView.childCount < columnCount) {
            lastView.addView(imageView)
        }
        else {
            val linearLayout = LinearLayout(context)
            linearLayout.orientation = LinearLayout.HORIZONTAL
            linearLayout.gravity = Gravity.CENTER_HORIZONTAL
            // The row is added first so that `layoutParams` is already set by this container and
            // can be edited in place below.
            addView(linearLayout)

            var params = linearLayout.layoutParams
            params.width = ViewGroup.LayoutParams.MATCH_PARENT
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT
            linearLayout.layoutParams = params

            linearLayout.addView(imageView)
        }

        // For example, on a 1080 px wide screen where 44 dp is 132 px and 4 dp is 12 px, with 3
        // columns: 1080 − 132 − 72 = 876, and 876 / 3 gives 292 px per photo side.
        var imageSize = columnsSize / columnCount

        // Inside a section, the image's own title and the section's description are both hidden,
        // leaving only the grid of photos.
        imageView.textViewTitle.visibility = View.GONE
        textViewDescription.visibility = View.GONE

        // Weight 1 is applied to each image inside its row.
        imageView.setLayoutParams(LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1F))

        val imageViewPhoto = imageView.imageViewPhoto
        var params = imageViewPhoto.layoutParams
        params.width = imageSize
        params.height = imageSize
        imageViewPhoto.layoutParams = params
    }

    override fun isValid(): Boolean {
        return true
    }

    override fun value(): String {
        return ""
    }
}
