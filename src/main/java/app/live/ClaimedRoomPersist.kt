package app.live

import roomfeed.RoomItem

/**
 * Storing the claimed room is left to the feed controller.
 */
internal suspend fun LiveRoomCoordinator.claimedRoomPersist(room: RoomItem) {
    feedController.persist(room)
}
