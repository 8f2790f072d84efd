/*
 * Turns a room's access state into a block flag, reports it to the feed, and pushes it to the RTC
 * layer and the feed's media gate.
 */
package app.live

import bridge.SdkRuntime

internal suspend fun LiveRoomCoordinator.applyAccessMediaGate(liveAccess: LiveAccessState, roomId: String) {
    val gate = !liveAccess.isFinalAllowed
    feedController.reportAccessState(liveAccess.accessMode, liveAccess.isEntitled)
    SdkRuntime.rtc().setAccessBlocked(gate, roomId)
    SdkRuntime.rtc().applyAccessBlock(gate, roomId)
    feedController.updateMediaGate(roomId, liveAccess.isFinalAllowed)
}
