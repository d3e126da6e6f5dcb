/*
 * A FrameLayout whose dispatchTouchEvent returns false without calling super, so its children
 * never receive touch events and its parent treats each one as unhandled.
 */
package com.mirivia.app720.common.util

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

class InterceptFrameLayoutTag(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    interface Listener {}

    private lateinit var listener: Listener
    var timeInMillisBetweenActionDownAndUp: Long = 0

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return false
    }
}
