/*
 * Checks chat connection info against the current account, session and room ticket. If the checks
 * pass, it stores a copy of the session with IM credentials and a fresh ticket. A failed check
 * throws before any state changes.
 */
package app.live

import bridge.SdkRuntime
import bridge.SdkRuntime.ImRoomIntentTicket
import org.json.JSONObject

internal suspend fun LiveRoomCoordinator.preparedChatConnect(
    accountId: Long,
    chatInfo: JSONObject,
): Triple<LiveEnterSession, Int, ImRoomIntentTicket> {
    val auth = SdkRuntime.account()
    // The account generation and chatInfo's account id must both match the logged-in account.
    require(accountId == auth.accountGeneration &&
        chatInfo.optString("accountId") == auth.sessionJson().optString("accountSessionId")
    ) { "account changed" }
    val session = currentSession ?: error("room session missing")
    require(mode == LiveMode.ROOM &&
        isRoomStillCurrent(generation.get(), session.roomId)
    ) { "chat session changed" }
    val ticket = roomAccess
    // The ticket must still be current, and chatInfo's room, session and playback ids must match
    // the session.
    require(ticket != null &&
        SdkRuntime.isTicketCurrent(ticket) &&
        session.roomId == chatInfo.optString("roomId") &&
        session.sessionId.toString() == chatInfo.optString("sessionId") &&
        session.playbackSessionId.toString() == chatInfo.optString("playbackSessionId")
    ) { "chat session changed" }
    val im = chatInfo.getJSONObject("im")
    require(im.optString("user_id").isNotBlank() &&
        im.optString("token").isNotBlank() &&
        im.optString("chatroom_id").isNotBlank()
    ) { "incomplete viewer IM credentials" }
    // expire_at is read with getLong and is not covered by the blank checks, so it throws if it is
    // missing.
    val next = session.copy(
        chat = LiveChat("live", "ready", true, ""),
        imChannel = im.getString("chatroom_id"),
        imUserId = im.getString("user_id"),
        imToken = im.getString("token"),
        imExpireAt = im.getLong("expire_at"),
    )
    // The ticket is replaced before the session, and the returned generation is read after both
    // writes.
    val nextTicket = SdkRuntime.createRoomTicket(session.roomId)
    roomAccess = nextTicket
    currentSession = next
    return Triple(next, generation.get(), nextTicket)
}
