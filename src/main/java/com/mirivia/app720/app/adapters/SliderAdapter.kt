/*
 * Builds pages from the items through PagerAdapter's callbacks and turns them with a main-thread
 * Handler. setItems is the only way to replace the items and to start or restart the timer, and
 * stop cancels it. Once started, the runnable reposts itself until stop, even with one page, and
 * holds the pager meanwhile.
 */
package com.mirivia.app720.app.adapters

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.common.util.ViewPagerCustomDuration

/**
 * The pages of a pager, each made from layoutRes and bound by bind. With autoSlide, the pager
 * turns to the next page (back to the first after the last) every few seconds while sliding is
 * on, as setItems asks.
 */
class SliderAdapter<T>(
    private val activity: AppActivity,
    private val bind: (View, T, Int) -> Unit,
    private val layoutRes: Int,
    private val autoSlide: Boolean,
    private val pager: ViewPagerCustomDuration
) : PagerAdapter() {
    private var items: List<T> = emptyList()
    private val handler = Handler(Looper.getMainLooper())
    private val slide = object : Runnable {
        override fun run() {
            // Wraps by modulo: with 3 pages, page 2 moves to (2 + 1) % 3 = 0.
            if (count > 1) pager.currentItem = (pager.currentItem + 1) % count
            handler.postDelayed(this, slideDelayMillis)
        }
    }

    fun setItems(items: List<T>, slide: Boolean) {
        this.items = items
        notifyDataSetChanged()
        // Cancelled first, so repeated calls never leave two timers running.
        stop()
        if (autoSlide && slide) handler.postDelayed(this.slide, slideDelayMillis)
    }

    fun stop() = handler.removeCallbacks(slide)

    override fun getCount() = items.size

    override fun isViewFromObject(view: View, obj: Any) = view === obj

    /**
     * POSITION_NONE makes notifyDataSetChanged rebuild every page, so new items always show.
     */
    override fun getItemPosition(obj: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = LayoutInflater.from(activity).inflate(layoutRes, container, false)
        bind(view, items[position], position)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)

    companion object {
        private const val slideDelayMillis = 4000L
    }
}
