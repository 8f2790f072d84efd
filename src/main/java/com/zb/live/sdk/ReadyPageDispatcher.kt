/*
 * Moves a request to prepare the secondary presentation for a page onto the activity's UI thread.
 * It answers false at once if the fragment is detached or its views are not ready. Otherwise the
 * fragment's preparation gives the answer.
 */
package com.zb.live.sdk

import androidx.fragment.app.FragmentActivity

internal class ReadyPageDispatcher(
    private val activity: FragmentActivity,
    private val fragment: LiveContainerFragment
) : (String, (Boolean) -> Unit) -> Unit {
    override fun invoke(page: String, ready: (Boolean) -> Unit) {
        activity.runOnUiThread {
            prepareAndNotify(fragment, page, ready)
        }
    }

    private companion object {
        fun prepareAndNotify(
            fragment: LiveContainerFragment,
            page: String,
            ready: (Boolean) -> Unit
        ) {
            if (!fragment.isAdded || !fragment.viewsReady) {
                ready(false)
                return
            }
            fragment.prepareSecondaryPresentation(page, ready)
        }
    }
}
