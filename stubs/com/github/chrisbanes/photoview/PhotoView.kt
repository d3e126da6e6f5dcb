// Stand-in for PhotoView (com.github.chrisbanes:PhotoView, not served here): an ImageView that, when
// zoomable, zooms its image with a pinch. Only the members the app calls.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

class PhotoView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    var isZoomable: Boolean = true
        set(value) {
            field = value
            if (!value) { scaleX = 1f; scaleY = 1f }
        }

    private val detector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // This scales the whole view, clamped to 1–3; PhotoView itself zooms the image matrix,
            // and also pans and zooms on double tap.
            val scale = (scaleX * d.scaleFactor).coerceIn(1f, 3f)
            scaleX = scale
            scaleY = scale
            return true
        }
    })

    override fun onTouchEvent(event: MotionEvent): Boolean =
        if (isZoomable) detector.onTouchEvent(event) || super.onTouchEvent(event) else super.onTouchEvent(event)
}
