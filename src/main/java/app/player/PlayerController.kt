package app.player

import app.feed.FeedRoom
import app.rtc.CallSlot

/**
 * The feed's primary preview: plays the current feed room over the live RTC manager, optionally
 * pinned so it keeps playing while the pager moves.
 */
class PlayerController(private val rtc: CallSlot, private val appId: () -> String) {
    @Volatile
    private var pinned: String? = null

    /** Plays the room's preview (a room without preview credentials plays nothing). */
    fun play(room: FeedRoom) {
        if (!room.hasCredentials || isPlaying(room.roomId) || (pinned != null && pinned != room.roomId)) return
        rtc.joinChannel(room.roomId, room.rtcChannel, room.rtcToken, appId(), room.rtcUid, room.hostUid)
    }

    fun isPrimaryReady(room: FeedRoom): Boolean = isPlaying(room.roomId)

    fun isPlaying(roomId: String): Boolean = rtc.currentRoomId() == roomId && rtc.isPlaying()

    fun isPinned(room: FeedRoom): Boolean = pinned == room.roomId

    fun canPin(room: FeedRoom): Boolean = room.hasCredentials

    fun pin(room: FeedRoom) {
        pinned = room.roomId
        play(room)
    }

    fun stop() = rtc.leaveChannel()

    fun reset() {
        pinned = null
    }

    fun exitAll() {
        reset()
        stop()
    }
}
