/*
 * Continues a room entry once the secondary presentation has been prepared. A failed preparation
 * cancels the pending entry. Otherwise the host is notified, and the answer waits until the
 * gesture root has a settled layout.
 */
package com.zb.live.sdk

import androidx.core.view.ViewCompat

internal class EntryPreparedCallback(
    private val fragment: LiveContainerFragment,
    private val entryId: String,
    private val ready: (Boolean) -> Unit
) : (Boolean) -> Unit {
    override fun invoke(prepared: Boolean) {
        if (!prepared) {
            fragment.cancelPendingRoomEntry(entryId)
            ready(false)
            return
        }
        fragment.notifyHostPageLevel()
        // Without a gesture root there is no layout to wait on, so the entry fails.
        val gestureRoot = fragment.gestureRoot ?: run {
            ready(false)
            return
        }
        // Answer once the gesture root has a settled layout
        if (ViewCompat.isLaidOut(gestureRoot) && !gestureRoot.isLayoutRequested) {
            ready(fragment.roomEntryPresentation.readyOrNull()?.entryId == entryId)
        } else {
            gestureRoot.addOnLayoutChangeListener(
                EntryLayoutListener(ready, fragment, entryId)
            )
        }
    }
}
