package app.live

import roomfeed.RoomItem
import roomfeed.RtcDebugSink

internal suspend fun LiveRoomCoordinator.claimedKickLog(room: RoomItem, kickIndex: Int) {
    // The event name depends on whether the feed has a room at index 1.
    val next = feedController.roomAt(1)
    RtcDebugSink.logEvent(
        if (next != null) "kick_skip_next" else "kick_stay_last",
        room.roomId,
        kickIndex,
        "next=${next?.roomId.orEmpty()}",
    )
}
