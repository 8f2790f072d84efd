/*
 * Drives live-room media two ways: through page.call, as the page's bridge would, and directly on
 * SdkRuntime.rtc(). Effects are read back from the engine that RtcEngine.current() returns. Joins
 * complete asynchronously, so each check first polls with host.await.
 */
package bridge

import android.view.TextureView
import app.rtc.TextureBlurManager
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.video.VideoCanvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Live-room media through the page's bridge, and the rules of the RTC manager under it. */
class RtcBridgeTest : PageTestBase() {
    /**
     * The engine is nullable; the !! makes a test fail at once if none exists yet.
     */
    private fun engine() = RtcEngine.current()!!

    /**
     * The token is derived from the room id (room 42 gives t-42), and host uid 9000 matches the
     * uid that openRoom publishes by default.
     */
    private fun join(room: String, channel: String = "live-$room") = page.call("live_joinRoom",
        json("roomId" to room, "channel" to channel, "token" to "t-$room", "uid" to 5, "hostUid" to 9000))!!

    @Test
    fun joinMutesAndMasks() {
        server.openRoom("42", 9000)
        assertEquals(0, join("42").getInt("code"))
        assertTrue(host.await({ SdkRuntime.rtc().isPlaying }, 5_000))
        assertEquals("live-42", engine().channel)
        // The test expects the remote feed to be bound to a TextureView for the host uid. The blur
        // check below looks its effect up by that same view.
        assertTrue(host.await({ (engine().remoteCanvas?.view as? TextureView) != null && engine().remoteCanvas.uid == 9000 }, 5_000))
        assertEquals(true, page.call("live_getContainerState")!!.getJSONObject("data").getBoolean("playing"))
        page.call("live_muteRemote", json("mute" to true))
        assertTrue(engine().remoteAudioMuted)
        // Ticket muting and the page's mute combine: audio stays muted while either is set. An
        // unmute naming a room other than 42 changes nothing.
        page.call("live_setTicketAudioMuted", json("muted" to true, "roomId" to "42"))
        page.call("live_muteRemote", json("mute" to false))
        assertTrue("the ticket keeps the room muted", engine().remoteAudioMuted)
        page.call("live_setTicketAudioMuted", json("muted" to false, "roomId" to "other"))
        assertTrue("a stale room's unmute is ignored", engine().remoteAudioMuted)
        page.call("live_setTicketAudioMuted", json("muted" to false, "roomId" to "42"))
        assertFalse(engine().remoteAudioMuted)
        page.call("live_setVideoMasked", json("masked" to true, "roomId" to "42"))
        val feed = engine().remoteCanvas.view as TextureView
        assertTrue(TextureBlurManager.effectsByView[feed]!!.blurred)
        // While in a room, the test expects preview stop to be ignored and leave to report
        // exit_to_feed. A join without channel, token and uid is rejected with code 400.
        assertEquals("ignored_native_feed", page.call("live_previewStop")!!.getString("msg"))
        assertEquals("exit_to_feed", page.call("live_leaveRoom")!!.getString("msg"))
        assertEquals(400, page.call("live_joinRoom", json("roomId" to "42"))!!.getInt("code"))
    }

    @Test
    fun onlyTheLatestJoinAndNoJoinAfterALeave() {
        val rtc = SdkRuntime.rtc()
        rtc.joinChannel("1", "live-1", "t", "rtc-app-1", 5, 0)
        rtc.joinChannel("2", "live-2", "t", "rtc-app-1", 5, 0)
        assertTrue(host.await({ rtc.isPlaying }, 5_000))
        assertEquals("live-2", engine().channel)
        assertEquals("2", rtc.currentRoomId())
        rtc.joinChannel("3", "live-3", "t", "rtc-app-1", 5, 0)
        rtc.leaveChannel()
        // Awaiting a condition that never holds just runs the main looper for 1200 ms. This gives
        // a pending join time to land if the leave had not cancelled it.
        host.await({ false }, 1_200)
        assertNull(engine().channel)
        assertFalse(rtc.isPlaying)
    }

    @Test
    fun theCallHoldsTheMediaSlotAndTokenExpiryAsksForANewToken() {
        val rtc = SdkRuntime.rtc()
        assertTrue(rtc.tryAcquireMedia())
        assertFalse(rtc.tryAcquireMedia())
        join("7")
        assertTrue(page.awaitEvent("live_rtcError")!!.getString("message").contains("media busy"))
        rtc.releaseMedia()
        join("7")
        assertTrue(host.await({ rtc.isPlaying }, 5_000))
        // After a token expiry the bridge asks the page for a new token, naming the current room.
        RtcEngine.expireToken()
        assertEquals("7", page.awaitEvent("live_rtcTokenNeeded")!!.getString("roomId"))
    }
}
