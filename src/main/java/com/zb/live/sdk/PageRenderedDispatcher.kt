/*
 * Posts a page-rendered event onto the view's message queue, so it runs after pending UI work. It
 * is passed on to the fragment only while the fragment is attached with views ready.
 */
package com.zb.live.sdk

import android.view.View

internal class PageRenderedDispatcher(
    private val view: View,
    private val fragment: LiveContainerFragment
) : (String, Boolean) -> Unit {
    override fun invoke(page: String, roomVisible: Boolean) {
        view.post {
            notifyPageRendered(fragment, page, roomVisible)
        }
    }

    private companion object {
        fun notifyPageRendered(
            fragment: LiveContainerFragment,
            page: String,
            roomVisible: Boolean
        ) {
            if (!fragment.isAdded || !fragment.viewsReady) return
            fragment.onSecondaryPageRendered(page, roomVisible)
        }
    }
}
