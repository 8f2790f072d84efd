package com.zb.live.web

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * The page's frame: while the page locks horizontal gestures (a carousel, an open panel), the
 * host's own horizontal paging around the container is kept from taking the touch.
 */
class LiveGestureFrameLayout(context: Context) : FrameLayout(context) {
    var horizontalGestureLocked = false
    var panelOpen = false

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if ((horizontalGestureLocked || panelOpen) && event.actionMasked == MotionEvent.ACTION_DOWN) {
            parent?.requestDisallowInterceptTouchEvent(true)
        }
        return super.dispatchTouchEvent(event)
    }
}
