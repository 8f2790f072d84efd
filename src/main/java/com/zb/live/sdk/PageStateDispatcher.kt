/*
 * Posts a page-state change onto the view's queue and applies it only while the fragment is
 * attached with views ready.
 */
package com.zb.live.sdk

import android.view.View

internal class PageStateDispatcher(
    private val view: View,
    private val fragment: LiveContainerFragment
) : (String, Boolean) -> Unit {
    override fun invoke(page: String, isRoomMode: Boolean) {
        view.post {
            applyPageState(fragment, page, isRoomMode)
        }
    }

    private companion object {
        fun applyPageState(fragment: LiveContainerFragment, page: String, isRoomMode: Boolean) {
            if (!fragment.isAdded || !fragment.viewsReady) return
            // Entering room mode marks any ready pending entry as painted before screen-capture
            // state is updated for the page.
            if (isRoomMode) {
                fragment.roomEntryPresentation.readyOrNull()?.let { pending ->
                    fragment.roomEntryPresentation.markPainted(pending.entryId)
                }
            }
            fragment.updateScreenCaptureState(page, isRoomMode)
        }
    }
}
