package app.live

import roomfeed.RoomItem

internal suspend fun LiveRoomCoordinator.claimedRoomRetain(room: RoomItem) {
    // Pins only rooms that are not pinned, not settled, and pinnable.
    if (!playerController.isPinned(room) && !feedController.isSettled(room) && playerController.canPin(room)) {
        playerController.pin(room)
    }
}
