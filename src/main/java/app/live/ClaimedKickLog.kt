/*
 * Logs a kick decision for a room along with its kick index.
 */
package app.live

import app.feed.FeedRoom
import app.feed.RtcDebugSink

internal suspend fun LiveRoomCoordinator.claimedKickLog(room: FeedRoom, kickIndex: Int) {
    // If the feed has a room at position 1, the kick skips to it; if not, it stays on the last
    // room.
    val next = feedController.roomAt(1)
    RtcDebugSink.logEvent(
        event = if (next != null) "kick_skip_next" else "kick_stay_last",
        index = kickIndex,
        roomId = room.roomId,
        detail = "next=${next?.roomId.orEmpty()}",
    )
}
