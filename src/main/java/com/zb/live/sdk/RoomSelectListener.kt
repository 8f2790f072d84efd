package com.zb.live.sdk

import app.live.LiveRoomCoordinator
import app.room.RoomInfo

internal class RoomSelectListener(
    private val coordinator: LiveRoomCoordinator
) : (RoomInfo, Int) -> Unit {
    /**
     * The page index is ignored; only the settled room is forwarded.
     */
    override fun invoke(room: RoomInfo, index: Int) {
        coordinator.onPagerSettled(room)
    }
}
