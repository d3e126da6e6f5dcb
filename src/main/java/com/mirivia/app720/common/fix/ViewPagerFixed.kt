/*
 * Extends ViewPager so swiping can be switched off. While paging is disabled, both touch hooks
 * report the event as unhandled without calling the base class. An IllegalArgumentException from
 * the base handling is printed and treated the same way.
 */
package com.mirivia.app720.common.fix

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

open class ViewPagerFixed(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * init sets this to true, so paging stays on until setPagingEnabled(false) is called.
     */
    private var pagingEnabled: Boolean = false

    init {
        pagingEnabled = true
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return try {
            this.pagingEnabled && super.onInterceptTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return try {
            this.pagingEnabled && super.onTouchEvent(ev)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            false
        }
    }

    fun setPagingEnabled(enabled: Boolean) {
        this.pagingEnabled = enabled
    }
}
