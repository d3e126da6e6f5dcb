/*
 * Makes two-argument smoothScrollBy calls use the ease-out curve 1 - |t - 1|^1.4 instead of
 * RecyclerView's default interpolator; other smoothScrollBy overloads are not overridden.
 */
package com.mirivia.app720.common.helper

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator

import androidx.recyclerview.widget.RecyclerView

class SlowdownRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RecyclerView(
    context, attrs, defStyleAttr
) {

    // Exponent of the ease-out curve used for smooth scrolling
    private val slowdownFactor = 1.4
    private lateinit var interpolator: Interpolator

    init {
        initInterpolator()
    }

    private fun initInterpolator() {
        interpolator = object : Interpolator {
            override fun getInterpolation(t: Float): Float {
                var t = t
                // Example: t = 0.5 gives 1 - 0.5^1.4 ≈ 0.62, so most of the distance is covered in
                // the first half; t = 0 gives 0 and t = 1 gives 1.
                t = Math.abs(t - 1.0f)
                return (1.0f - (Math.pow(t.toDouble(), slowdownFactor))).toFloat()
            }
        }
    }

    override fun smoothScrollBy(dx: Int, dy: Int) {
        super.smoothScrollBy(dx, dy, interpolator)
    }
}
