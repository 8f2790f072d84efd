/*
 * Enters room 71 through the feed pool and seamless entry, then waits until the page reports the
 * chat room joined. It sends a message as u2002, and ChatClient.deliver hands the same message to
 * u1001 a second time. A later message serves as a marker: once the page has it, the first message
 * must have arrived exactly once.
 */
package io.agora.chat

import bridge.PageTestBase
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Test

/** A room message the IM delivers twice (as after a reconnect) reaches the page once. */
class RedeliveryTest : PageTestBase() {
    @Test
    fun aRedeliveredMessageIsDroppedOnce() {
        server.openRoom("71", 9000)
        val rooms = JSONArray().put(json("roomId" to "71", "rtcChannel" to "live-71", "rtcToken" to "t"))
        page.call("live_applyFeedPool", json("startRoomId" to "71", "feedContext" to "recommend", "rooms" to rooms))
        page.call("live_seamlessEnter", json("roomId" to "71", "feedContext" to "recommend", "rooms" to rooms))
        page.awaitEvent("im_state") { it.optString("room") == "joined" }!!
        val message = ChatService.INSTANCE.sendToRoom("room-71", "u2002", TextMessageBody("once"), emptyMap())
        ChatClient.deliver("u1001", message)
        ChatService.INSTANCE.sendToRoom("room-71", "u2002", TextMessageBody("after"), emptyMap())
        page.awaitEvent("im_roomMessage") { it.optString("content") == "after" }!!
        assertEquals(1, page.events().count { it.getString("event") == "im_roomMessage" && it.getJSONObject("data").optString("content") == "once" })
    }
}
