/*
 * Drives the page's live bridge through a feed of three rooms, 41, 42 and 43. Each test first
 * applies that pool and waits until RTC plays room 41. It then enters, switches or leaves rooms
 * through page calls and checks four things: the immediate answers, the events the page receives,
 * the container state, and the RTC engine and feed controller. Entry and switch calls answer at
 * once with "accepted", and their outcome arrives later as an event, so every check of an outcome
 * waits with awaitEvent or host.await.
 */
package bridge

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The feed, room entry and room switching through the page's bridge, and their rules. */
class FeedBridgeTest : PageTestBase() {
    private val ids = listOf("41", "42", "43")

    /**
     * Every room has uid 5 and host uid 9000, the same host RTC uid that applyPool passes to
     * server.openRoom. Only the id, channel and token vary: "42" gives channel live-42 and token
     * t42.
     */
    private fun rooms(vararg ids: String) = JSONArray(ids.map {
        json("roomId" to it, "rtcChannel" to "live-$it", "rtcToken" to "t$it", "uid" to 5, "hostUid" to 9000)
    })

    /**
     * Reads the data object of the container-state answer. The non-null assertion makes a missing
     * answer fail the test right here.
     */
    private fun state() = page.call("live_getContainerState")!!.getJSONObject("data")

    private fun applyPool() {
        ids.forEach { server.openRoom(it, 9000) }
        val pool = json("startRoomId" to "41", "feedContext" to "recommend", "rooms" to rooms(*ids.toTypedArray()))
        assertEquals(0, page.call("live_applyFeedPool", pool)!!.getInt("code"))
        // Waits up to 5 s until RTC is on room 41 and playing, so every later call starts from a
        // feed that already plays the start room.
        assertTrue(host.await({ SdkRuntime.rtc().currentRoomId() == "41" && SdkRuntime.rtc().isPlaying }, 5_000))
    }

    /**
     * Sends the whole pool again with each entry. The value returned is only the immediate answer;
     * the result comes later as live_roomEntered or live_enterFailed.
     */
    private fun enter(roomId: String) = page.call("live_seamlessEnter",
        json("roomId" to roomId, "feedContext" to "recommend", "rooms" to rooms(*ids.toTypedArray())))!!

    @Test
    fun enterSwitchAndExitTheRoom() {
        applyPool()
        assertEquals("accepted", enter("42").getString("msg"))
        assertEquals("42", page.awaitEvent("live_roomEntered")!!.getString("roomId"))
        // The switch to room mode must also reach the Dart side as onModeChanged with mode "room".
        // The check scans every call recorded on host.toDart.
        assertTrue(host.await({ host.toDart.any { it.method == "onModeChanged" && (it.arguments as Map<*, *>)["mode"] == "room" } }, 5_000))
        val state = state()
        assertEquals("ROOM", state.getString("mode"))
        assertEquals("42", state.getString("roomId"))
        assertTrue(state.getJSONObject("session").getLong("sessionId") > 0)
        assertEquals("accepted", page.call("live_switchRoom", json("delta" to 1))!!.getString("msg"))
        assertEquals("43", page.awaitEvent("live_roomSwitched")!!.getString("roomId"))
        // Leaving answers exit_to_feed, then sends live_exit, puts the mode back to FEED and lets
        // RTC drop the room.
        assertEquals("exit_to_feed", page.call("live_exitToFeed")!!.getString("msg"))
        assertNotNull(page.awaitEvent("live_exit"))
        assertEquals("FEED", state().getString("mode"))
        assertTrue(host.await({ SdkRuntime.rtc().currentRoomId() == null }, 5_000))
        // With no room entered and no delta, a switch is refused with code 400.
        assertEquals(400, page.call("live_switchRoom")!!.getInt("code"))
    }

    @Test
    fun aClaimedRoomIsDroppedAndATicketedRoomGatesItsMedia() {
        applyPool()
        // 6002 is the code LiveApiServer's enter route gives for a room that is not live. The test
        // expects the bridge to pass it on in live_enterFailed.
        server.rooms["42"]!!.live = false
        enter("42")
        assertEquals(6002, page.awaitEvent("live_enterFailed")!!.getInt("code"))
        val coordinator = SdkRuntime.feedCoordinator()!!
        // The failed room must leave the feed controller's rooms, and the overlay must show ERROR.
        assertTrue(host.await({ coordinator.feedController.findRoom("42") == null }, 5_000))
        assertEquals("ERROR", state().getString("overlay"))
        // A ticketed room still enters, but its media is gated: the remote audio is muted and
        // isMediaAllowed("43") is false.
        server.rooms["43"]!!.ticketed = true
        enter("43")
        assertEquals("43", page.awaitEvent("live_roomEntered")!!.getString("roomId"))
        assertTrue(host.await({ io.agora.rtc2.RtcEngine.current()!!.remoteAudioMuted }, 5_000))
        assertTrue(!coordinator.feedController.isMediaAllowed("43"))
    }

    @Test
    fun aQuickSwipeEntersOnlyTheRoomThePagerSettlesOn() {
        applyPool()
        enter("41")
        page.awaitEvent("live_roomEntered")!!
        // Two switches sent back to back from room 41. Only the room the pager ends on, 43, may be
        // reported as switched to.
        page.call("live_switchRoom", json("delta" to 1))
        page.call("live_switchRoom", json("delta" to 1))
        assertEquals("43", page.awaitEvent("live_roomSwitched")!!.getString("roomId"))
        // The condition is never true, so this call just lets 500 ms pass. That gives a late
        // switch event for 42 time to arrive before the check below.
        host.await({ false }, 500)
        assertNull(page.events().firstOrNull { it.getString("event") == "live_roomSwitched" && it.getJSONObject("data").getString("roomId") == "42" })
    }

    @Test
    fun feedSettingsFromThePage() {
        applyPool()
        assertEquals(false, page.call("live_setFeedVisible", json("visible" to false))!!.getJSONObject("data").getBoolean("visible"))
        assertEquals(0, page.call("live_feed_refresh")!!.getInt("code"))
        assertEquals(0, page.call("live_restoreRecommendFeed")!!.getInt("code"))
        assertEquals(0, page.call("live_setEntitlementLoading", json("roomId" to "41", "requestId" to "q1", "loading" to true))!!.getInt("code"))
        assertEquals("ticket", page.call("live_setGlobalLiveAccess", json("accessMode" to "ticket", "entitled" to true))!!.getJSONObject("data").getString("accessMode"))
        assertEquals(true, page.call("live_firstRechargePromptDismissal", json("viewerId" to "v1", "dismiss" to true))!!.getJSONObject("data").getBoolean("dismissed"))
        // Each setting answers code 0 or echoes its value in data. A dismissal call with neither
        // viewerId nor dismiss is refused with 400.
        assertEquals(400, page.call("live_firstRechargePromptDismissal")!!.getInt("code"))
    }
}
