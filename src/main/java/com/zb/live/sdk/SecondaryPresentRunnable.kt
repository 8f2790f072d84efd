/*
 * Moves the gesture layout from its host into the target container to finish presenting a
 * secondary full-screen page. It then updates fragment state and notifies listeners.
 */
package com.zb.live.sdk

import app.logging.Logger
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import com.zb.live.web.LiveGestureFrameLayout

internal class SecondaryPresentRunnable(
    private val host: ViewGroup,
    private val layout: LiveGestureFrameLayout,
    private val target: FrameLayout,
    private val fragment: LiveContainerFragment,
    private val page: String
) : () -> Unit {
    override fun invoke() {
        host.removeView(layout)
        // Index 0 keeps it beneath the target's other children.
        target.addView(layout, 0, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Cleared right after the move, before insets, visibility and the surface are resynced.
        fragment.secondaryTransitionInFlight = false
        ViewCompat.requestApplyInsets(layout)
        fragment.syncHostVisibility()
        fragment.recoverSurfaceAfterWindowMove()
        fragment.notifySecondaryLifecycle(SecondaryEnteredNotifier)
        Logger.log("LiveContainerFragment", "secondary full-screen presented page=$page")
        // Preparation is reported as successful only after the entered notification has gone out.
        fragment.completeSecondaryPreparation(true)
        // If the entry painted before the move finished, the rendered event is sent again with the
        // stored screen-capture page and room visibility.
        if (fragment.secondaryEntryPainted) {
            fragment.onSecondaryPageRendered(fragment.screenCapturePage, fragment.screenCaptureRoomVisible)
        }
    }
}
