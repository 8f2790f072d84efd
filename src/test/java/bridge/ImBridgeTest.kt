/*
 * Covers the room's IM as the page sees it, posting into chat rooms directly through
 * io.agora.chat.ChatService. enterRoom opens the room, applies a one-room pool, enters it and
 * waits for im_state to report the room joined, so every IM check runs after the join. Room
 * messages arrive as im_roomMessage with the sender's nickname; custom messages also carry a
 * parsed customEvent and arrive as im_customEvent. Messages sent before entry are replayed with
 * isHistory and closed by a history_complete marker. The last test covers reusing the connection,
 * replaying state, chat sessions and IM token renewal.
 */
package bridge

import io.agora.chat.ChatService
import io.agora.chat.CustomMessageBody
import io.agora.chat.TextMessageBody
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The room's IM: joined with the room, messages and history to the page, state and chat sessions. */
class ImBridgeTest : PageTestBase() {
    private fun enterRoom(roomId: String) {
        server.openRoom(roomId, 9000)
        // One room with no uid field. The same list serves as the pool and as the entry's rooms.
        val rooms = JSONArray().put(json("roomId" to roomId, "rtcChannel" to "live-$roomId", "rtcToken" to "t", "hostUid" to 9000))
        page.call("live_applyFeedPool", json("startRoomId" to roomId, "feedContext" to "recommend", "rooms" to rooms))
        page.call("live_seamlessEnter", json("roomId" to roomId, "feedContext" to "recommend", "rooms" to rooms))
        page.awaitEvent("im_state") { it.optString("room") == "joined" }!!
    }

    /**
     * Posts a text to a chat room as another IM user, with a nickname attribute built from the
     * user: u2002 gives n-u2002.
     */
    private fun text(room: String, from: String, text: String) =
        ChatService.INSTANCE.sendToRoom(room, from, TextMessageBody(text), mapOf("nickname" to "n-$from"))

    @Test
    fun roomMessagesAndCustomEventsReachThePage() {
        enterRoom("51")
        text("room-51", "u2002", "hello")
        val message = page.awaitEvent("im_roomMessage") { it.optString("content") == "hello" }!!
        assertEquals("room-51", message.getString("channelId"))
        assertEquals("n-u2002", message.getString("nickname"))
        // The gift fields travel as a JSON string in the payload and come out as giftName and
        // count. With no nickname attribute, the nickname expected is the sender id u2002.
        ChatService.INSTANCE.sendToRoom("room-51", "u2002", CustomMessageBody("gift",
            mapOf("payload" to """{"gift_id":7,"gift_name":"rose","count":3,"uid":null}""")), emptyMap())
        val gift = page.awaitEvent("im_roomMessage") { it.optString("customEvent") == "gift" }!!
        assertEquals("rose", gift.getString("giftName"))
        assertEquals(3, gift.getInt("count"))
        assertEquals("u2002", gift.getString("nickname"))
        assertEquals("gift", page.awaitEvent("im_customEvent")!!.getString("customEvent"))
        // The bridge does not know the event type sparkle, so it must arrive only as
        // im_customEvent and never as a room message.
        ChatService.INSTANCE.sendToRoom("room-51", "u2002", CustomMessageBody("sparkle", mapOf("payload" to "{}")), emptyMap())
        page.awaitEvent("im_customEvent") { it.optString("customEvent") == "sparkle" }!!
        // u1001 is LiveApiServer's IM name for user 1001, the page's own user, so its own message
        // must not come back to the page.
        text("room-51", "u1001", "mine")
        text("room-51", "u2002", "after")
        // Waiting for a later message gives the earlier ones time to arrive before the negative
        // checks below.
        page.awaitEvent("im_roomMessage") { it.optString("content") == "after" }!!
        assertTrue("unknown events go only raw", page.events().none { it.getString("event") == "im_roomMessage" && it.getJSONObject("data").optString("customEvent") == "sparkle" })
        assertTrue("the sender does not get its own message", page.events().none { it.getJSONObject("data").optString("content") == "mine" })
    }

    @Test
    fun historyRevealsTheLatestChatsThenCompletes() {
        server.openRoom("52", 9000)
        (1..7).forEach { text("room-52", "u2002", "old $it") }
        ChatService.INSTANCE.sendToRoom("room-52", "u2003", CustomMessageBody("enter", mapOf("payload" to """{"nickname":"bob"}""")), emptyMap())
        enterRoom("52")
        val complete = page.awaitEvent("im_roomMessage") { it.optString("customEvent") == "history_complete" }!!
        // Only the latest five chats are replayed: of "old 1" to "old 7", that is "old 3" to "old
        // 7", and historyChatCount is 5. The enter event is replayed too but is counted apart.
        assertEquals(5, complete.getInt("historyChatCount"))
        val history = page.events().filter { it.getString("event") == "im_roomMessage" }.map { it.getJSONObject("data") }.filter { it.optBoolean("isHistory") }
        assertEquals(listOf("old 3", "old 4", "old 5", "old 6", "old 7"), history.filter { it.optString("customEvent") == "chat" }.map { it.getString("content") })
        assertEquals(1, history.count { it.optString("customEvent") == "enter" })
    }

    @Test
    fun connectionStateChatSessionsAndTokenRenewal() {
        // Before any room is joined there is no IM connection to reuse.
        assertEquals("unavailable", page.call("im_connectExisting")!!.getString("msg"))
        enterRoom("53")
        assertEquals("connected", page.call("im_connectExisting")!!.getString("msg"))
        val before = page.events().size
        assertEquals(0, page.call("im_replayState")!!.getInt("code"))
        // Replaying re-sends the current IM state, so an im_state event must appear after the
        // event count taken before the call.
        assertTrue(host.await({ page.events().drop(before).any { it.getString("event") == "im_state" } }, 5_000))
        val state = page.call("live_getContainerState")!!.getJSONObject("data")
        val session = state.getJSONObject("session")
        val account = SdkRuntime.account().sessionJson().getString("accountSessionId")
        // The chat session names the signed-in account, room 53, and the session and playback ids
        // as strings. It carries an IM token issued for u1001 on room-53.
        val chat = json("accountId" to account, "roomId" to "53", "sessionId" to session.getLong("sessionId").toString(),
            "playbackSessionId" to session.getLong("playbackSessionId").toString(),
            "im" to json("user_id" to "u1001", "token" to ChatService.INSTANCE.issueToken("im-app-1", "u1001"), "chatroom_id" to "room-53", "expire_at" to 1_900_000_000))
        assertEquals(0, page.call("live_connectChat", chat)!!.getInt("code"))
        // A session for a different accountId is refused with 1003.
        assertEquals(1003, page.call("live_connectChat", json("accountId" to "other"))!!.getInt("code"))
        assertEquals(0, page.call("live_syncChatSession", chat)!!.getInt("code"))
        // When the IM token is about to expire, the bridge must fetch a new one from the server's
        // token route, which shows up in server.log.
        ChatService.INSTANCE.tokenWillExpire("u1001")
        assertTrue(host.await({ "POST /message/api/v1/im/token" in server.log }, 5_000))
    }
}
