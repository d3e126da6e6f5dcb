/*
 * Acts as a Picasso transformation that draws the source through a bitmap shader as a rounded
 * rectangle on a new transparent bitmap.
 */
package transforms

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

/** Rounds the corners of a loaded image by radiusPx. */
class CircleTransform(private val radiusPx: Int) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // The output has the source's size, and ARGB_8888 keeps the cut-off corners transparent.
        val output = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // CLAMP only matters outside the source bounds, which the rectangle never reaches.
        paint.shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val bounds = RectF(0f, 0f, source.width.toFloat(), source.height.toFloat())
        Canvas(output).drawRoundRect(bounds, radiusPx.toFloat(), radiusPx.toFloat(), paint)
        // Picasso requires the source to be recycled when a different bitmap is returned.
        source.recycle()
        return output
    }

    /**
     * Picasso caches results by this key, so each radius gets its own cache entry.
     */
    override fun key(): String = "rounded($radiusPx)"
}
