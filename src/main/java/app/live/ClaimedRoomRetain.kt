/*
 * Pins a room in the player only if it is unpinned, unsettled and pinnable.
 */
package app.live

import app.feed.FeedRoom

internal suspend fun LiveRoomCoordinator.claimedRoomRetain(room: FeedRoom) {
    if (!playerController.isPinned(room) && !feedController.isSettled(room) && playerController.canPin(room)) {
        playerController.pin(room)
    }
}
