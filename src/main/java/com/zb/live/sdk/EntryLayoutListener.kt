/*
 * Waits for the next layout pass of a view, then answers whether the given entry is the ready room
 * entry.
 */
package com.zb.live.sdk

import android.view.View

internal class EntryLayoutListener(
    private val ready: (Boolean) -> Unit,
    private val fragment: LiveContainerFragment,
    private val entryId: String
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // Removed first so the answer is given for one layout pass only.
        view.removeOnLayoutChangeListener(this)
        ready(fragment.roomEntryPresentation.readyOrNull()?.entryId == entryId)
    }
}
