/*
 * The host app receives these container events: close and tab-switch requests, mode and page-level
 * changes, and before/after notices for entering and leaving secondary pages.
 */
package com.zb.live.sdk

import app.snapshot.PageLevel

/** Container events for the host app. */
interface LiveContainerCallback {
    fun onRequestClose()
    fun onHostTabSwitchRequested(direction: LiveTabDirection)
    fun onModeChanged(mode: String)
    fun onPageLevelChanged(level: PageLevel)
    fun willEnterSecondary()
    fun didEnterSecondary()
    fun willExitSecondary()
    fun didExitSecondary()
}
