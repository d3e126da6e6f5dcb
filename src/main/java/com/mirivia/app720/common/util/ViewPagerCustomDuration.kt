/*
 * Uses reflection once, from init, to replace ViewPager's private mScroller with a
 * DurationScroller built with ViewPager's own sInterpolator. setScrollDurationFactor then passes a
 * factor to that scroller.
 */
package com.mirivia.app720.common.util

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Interpolator

import androidx.viewpager.widget.ViewPager

import com.mirivia.app720.common.fix.ViewPagerFixed

import scrollers.DurationScroller

class ViewPagerCustomDuration(context: Context, attrs: AttributeSet) : ViewPagerFixed(context, attrs) {
    private var scroller: DurationScroller? = null

    init {
        this.initScroller()
    }

    private fun initScroller() {
        try {
            val scrollerField = ViewPager::class.java.getDeclaredField("mScroller")
            // sInterpolator is static, which is why get is called with null as the receiver.
            val interpolatorField = ViewPager::class.java.getDeclaredField("sInterpolator")
            scrollerField.isAccessible = true
            interpolatorField.isAccessible = true
            scroller = DurationScroller(this.context, interpolatorField.get(null) as Interpolator)
            scrollerField.set(this, this.scroller)
        } catch (e: Exception) {
            // Keeps the default scroller if the reflection fails
        }
    }

    fun setScrollDurationFactor(scrollFactor: Double) {
        // Requires initScroller to have succeeded; after a reflection failure scroller is null and
        // !! throws.
        scroller!!.setScrollFactor(scrollFactor)
    }
}
