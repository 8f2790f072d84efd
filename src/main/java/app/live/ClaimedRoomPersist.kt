/*
 * Hands the given room to the feed controller to be persisted.
 */
package app.live

import app.feed.FeedRoom

internal suspend fun LiveRoomCoordinator.claimedRoomPersist(room: FeedRoom) {
    feedController.persist(room)
}
