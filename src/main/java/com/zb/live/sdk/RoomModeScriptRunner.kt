/*
 * When room mode is on, swaps the web page's root element from the feed-mode class to the
 * room-mode class; false does nothing.
 */
package com.zb.live.sdk

internal class RoomModeScriptRunner(
    private val fragment: LiveContainerFragment
) : (Boolean) -> Unit {
    override fun invoke(isRoomMode: Boolean) {
        if (isRoomMode) {
            fragment.webView.evaluateJavascript(
                "document.documentElement.classList.add('spa-room-mode');document.documentElement.classList.remove('spa-feed-mode');",
                null
            )
        }
    }
}
