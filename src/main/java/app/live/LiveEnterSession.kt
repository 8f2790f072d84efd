/*
 * Holds what entering a live room yields (the room's RTC and IM credentials and channels, the chat
 * state, expiry times, online count and access state) and turns it into a map for the caller.
 */
package app.live

/**
 * No property has a default value, so every construction passes all seventeen fields.
 */
data class LiveEnterSession(
    val roomId: String,
    val sessionId: Long,
    val rtcChannel: String,
    val rtcToken: String,
    val rtcUid: Int,
    val hostUid: Int,
    val imChannel: String,
    val imAppKey: String,
    val imUserId: String,
    val imToken: String,
    val imExpireAt: Long,
    val chat: LiveChat?,
    val tokenExpireAt: Long,
    val onlineCount: Int,
    val playbackSessionId: Long,
    val liveAccess: LiveAccessState,
    val liveAccessResolved: Boolean,
) {
    /** The IM credentials are all there. */
    fun hasCredentials(): Boolean = imAppKey.isNotBlank() && imUserId.isNotBlank() && imToken.isNotBlank()

    /**
     * Keys follow the property names except rtcUid, which goes out as "uid"; "chat" is null when
     * the session has no chat, and both chat and liveAccess are written through their own toMap().
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "roomId" to roomId,
        "sessionId" to sessionId,
        "rtcChannel" to rtcChannel,
        "rtcToken" to rtcToken,
        "uid" to rtcUid,
        "hostUid" to hostUid,
        "imChannel" to imChannel,
        "imAppKey" to imAppKey,
        "imUserId" to imUserId,
        "imToken" to imToken,
        "imExpireAt" to imExpireAt,
        "chat" to chat?.toMap(),
        "tokenExpireAt" to tokenExpireAt,
        "onlineCount" to onlineCount,
        "playbackSessionId" to playbackSessionId,
        "liveAccess" to liveAccess.toMap(),
        "liveAccessResolved" to liveAccessResolved,
    )
}
