/*
 * Routes string-named room-entry actions onto the activity's UI thread and answers each one
 * through a boolean callback. The companion checks first that the fragment is attached and its
 * views are ready. If not, or if the action is unknown, it answers false. "prepare" hands the
 * answer to EntryPreparedCallback, which may hold it until layout settles. The other actions
 * answer at once.
 */
package com.zb.live.sdk

import androidx.fragment.app.FragmentActivity

internal class EntryActionDispatcher(
    private val activity: FragmentActivity,
    private val fragment: LiveContainerFragment
) : (String, String, (Boolean) -> Unit) -> Unit {
    override fun invoke(action: String, entryId: String, ready: (Boolean) -> Unit) {
        activity.runOnUiThread {
            handleEntryAction(fragment, action, entryId, ready)
        }
    }

    private companion object {
        fun handleEntryAction(
            fragment: LiveContainerFragment,
            action: String,
            entryId: String,
            ready: (Boolean) -> Unit
        ) {
            if (!fragment.isAdded || !fragment.viewsReady) {
                ready(false)
                return
            }
            when (action) {
                "cancel" -> {
                    fragment.cancelPendingRoomEntry(entryId)
                    ready(true)
                }
                "submit" -> ready(fragment.roomEntryPresentation.submit(entryId))
                "prepare" -> {
                    // Preparing is refused while already in room mode, or when entryId is not the
                    // current pending entry.
                    if (fragment.isInRoomMode() || !fragment.roomEntryPresentation.isCurrent(entryId)) {
                        ready(false)
                        return
                    }
                    fragment.prepareSecondaryPresentation("room", EntryPreparedCallback(fragment, entryId, ready))
                }
                "painted" -> {
                    // Painted only when the ready entry's id matches; a null ready entry gives
                    // false.
                    val painted = fragment.roomEntryPresentation.readyOrNull()?.entryId == entryId
                    if (painted) {
                        fragment.secondaryWindowTransition?.attachView(fragment.webView)
                    }
                    ready(painted)
                }
                else -> ready(false)
            }
        }
    }
}
