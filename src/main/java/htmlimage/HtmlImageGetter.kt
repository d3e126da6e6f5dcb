package htmlimage

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LevelListDrawable
import android.text.Html
import android.widget.TextView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

/**
 * The images of HTML shown in a TextView: each starts empty and is loaded with Picasso; once it
 * arrives it is scaled to the view's width at most and the text is laid out again.
 */
class HtmlImageGetter(private val view: TextView) : Html.ImageGetter {
    /** Picasso keeps its targets weakly. */
    private val targets = ArrayList<Target>()

    override fun getDrawable(source: String): Drawable {
        val holder = LevelListDrawable()
        val target = object : Target {
            override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                val image = BitmapDrawable(view.resources, bitmap)
                val maxWidth = view.width - view.paddingLeft - view.paddingRight
                val scale = if (maxWidth in 1 until bitmap.width) maxWidth.toFloat() / bitmap.width else 1f
                holder.addLevel(1, 1, image)
                holder.setBounds(0, 0, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt())
                holder.level = 1
                view.text = view.text
                targets.remove(this)
            }

            override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
                targets.remove(this)
            }

            override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
            }
        }
        targets.add(target)
        Picasso.get().load(source).into(target)
        return holder
    }
}
