/*
 * A ViewPager whose touch swiping is off until setSwipePagingEnabled(true) is called.
 */
package org.lannoto.pdfreader.pdfviewer.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

@Suppress("NAME_SHADOWING")
class CustomViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * Defaults to false, so a new pager ignores swipe gestures.
     */
    private var swipeEnabled = false
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeEnabled) {
            super.onTouchEvent(ev)
        } else false
    }

    /**
     * When swiping is off, returning false never intercepts, so touches reach the page's child
     * views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return if (swipeEnabled) {
            super.onInterceptTouchEvent(ev)
        } else false
    }

    fun setSwipePagingEnabled(swipeEnabled: Boolean) {
        this.swipeEnabled = swipeEnabled
    }
}
