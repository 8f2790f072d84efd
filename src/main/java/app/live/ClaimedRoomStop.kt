/*
 * Stops and resets the player for a room, then makes that room the feed's selected and active one.
 */
package app.live

import app.feed.FeedRoom
import app.feed.RtcDebugSink

internal suspend fun LiveRoomCoordinator.claimedRoomStop(
    room: FeedRoom,
    reasonCode: Int,
) {
    RtcDebugSink.report("rtc_stop", room.roomId, reasonCode)
    playerController.stop()
    playerController.reset()
    // Only reason code 6002 also makes the feed forget the room.
    if (reasonCode == 6002) {
        feedController.forget(room.roomId)
    }
    if (feedController.currentRoom()?.roomId != room.roomId) {
        feedController.selectRoom(room.roomId)
    }
    feedController.setActive(true)
}
