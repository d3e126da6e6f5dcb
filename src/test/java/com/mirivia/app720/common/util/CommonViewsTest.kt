/*
 * Checks custom views in isolation, each built straight from the application context. It covers
 * the pager's scroll duration factor and its paging switch, the tag layout's touch interception,
 * and a smooth scroll on the slowdown list.
 */
package com.mirivia.app720.common.util

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import org.robolectric.RuntimeEnvironment
import androidx.viewpager.widget.ViewPager
import com.mirivia.app720.common.helper.SlowdownRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import scrollers.DurationScroller

@RunWith(RobolectricTestRunner::class)
class CommonViewsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A down event at (5, 5) stamped with the current uptime, made fresh for each call.
     */
    private fun down() = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5f, 5f, 0)

    @Test
    fun customDurationPagerScrollsWithTheFactor() {
        val pager = ViewPagerCustomDuration(context, Robolectric.buildAttributeSet().build())
        // mScroller is private to ViewPager; reading it shows that the pager installed a
        // DurationScroller in its place.
        val field = ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }
        val scroller = field.get(pager) as DurationScroller
        pager.setScrollDurationFactor(3.0)
        scroller.startScroll(0, 0, 100, 0, 200)
        // A factor of 3.0 times the requested 200 ms gives 600 ms.
        assertEquals(600, scroller.duration)
    }

    @Test
    fun pagingCanBeSwitchedOff() {
        val pager = ViewPagerCustomDuration(context, Robolectric.buildAttributeSet().build())
        pager.setPagingEnabled(false)
        assertFalse(pager.onTouchEvent(down()))
        assertFalse(pager.onInterceptTouchEvent(down()))
    }

    @Test
    fun tagLayoutKeepsTouchesFromItsChildren() {
        val layout = InterceptFrameLayoutTag(context, null)
        var touched = false
        layout.addView(View(context).apply { setOnTouchListener { _, _ -> touched = true; true } })
        // The layout takes the event before its child, so the child's listener never runs and the
        // event is reported as not handled.
        assertFalse(layout.dispatchTouchEvent(down()))
        assertFalse(touched)
    }

    @Test
    fun slowdownRecyclerViewSmoothScrollsWithoutError() {
        val list = SlowdownRecyclerView(context)
        list.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context)
        // No assertion: the test passes as long as the call throws nothing.
        list.smoothScrollBy(0, 100)
    }
}
