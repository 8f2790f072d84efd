/*
 * Passes a settled pager room to the coordinator; the index argument is ignored.
 */
package com.zb.live.sdk

import app.live.LiveRoomCoordinator
import app.feed.FeedRoom

internal class RoomSelectListener(
    private val coordinator: LiveRoomCoordinator
) : (FeedRoom, Int) -> Unit {
    override fun invoke(room: FeedRoom, index: Int) {
        coordinator.onPagerSettled(room)
    }
}
