/*
 * Checks gifts, the page's hooks into its container, secondary pages and the room-entry
 * presentation calls keyed by entry id. Effects are read from three places: the
 * LiveGestureFrameLayout that holds the WebView, the activity window's flags, and the method names
 * recorded for Dart. The secondary-page test depends on order. Preparing the page moves the root
 * over the window's content view and reports willEnterSecondary, onPageLevelChanged and
 * didEnterSecondary in that order. handleBack from the host then undoes the move.
 */
package bridge

import android.view.WindowManager
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.web.LiveGestureFrameLayout
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Gifts, the page's hooks into its container, secondary pages and room-entry presentation. */
class PageHooksBridgeTest : PageTestBase() {
    /**
     * The method names of every call sent to Dart, in the order they were sent.
     */
    private fun dartEvents() = host.toDart.map { it.method }

    /**
     * The WebView's parent must be the gesture frame; otherwise the cast fails the test.
     */
    private fun gestureRoot() = host.webView().parent as LiveGestureFrameLayout

    @Test
    fun giftsPlayToTheEndOrStop() {
        // Of the three URLs the blank one is dropped, so the count is 2.
        assertEquals(2, page.call("gift_preload", json("urls" to JSONArray(listOf("${server.baseUrl}/gift/1.svga", " ")).put("https://cdn.test/2.mp4"), "priority" to "event"))!!.getJSONObject("data").getInt("count"))
        val played = page.call("gift_play", json("url" to "https://cdn.test/rose.svga", "count" to 2, "full_screen" to false))!!.getJSONObject("data")
        assertTrue(played.getBoolean("played"))
        assertEquals(2, played.getInt("count"))
        // Sent without waiting, so the play is still running when gift_stop arrives and its answer
        // reports played false.
        val stopped = page.send("gift_play", json("url" to "https://cdn.test/rose.svga", "count" to 5))
        assertEquals(0, page.call("gift_stop")!!.getInt("code"))
        assertFalse(page.answer(stopped)!!.getJSONObject("data").getBoolean("played"))
        // An empty URL is not played.
        assertFalse(page.call("gift_play", json("url" to ""))!!.getJSONObject("data").getBoolean("played"))
    }

    @Test
    fun pageHooksReachTheContainerAndDart() {
        // The page name comes back trimmed: " profile " gives "profile".
        assertEquals("profile", page.call("live_pageRendered", json("page" to " profile "))!!.getJSONObject("data").getString("page"))
        assertEquals(0, page.call("live_requestHostTabSwitch", json("direction" to "next"))!!.getInt("code"))
        assertTrue(host.await({ host.toDart.any { it.method == "onHostTabSwitchRequested" && (it.arguments as Map<*, *>)["direction"] == "next" } }, 5_000))
        // "next" is accepted and reaches Dart, while "up" is refused with 400.
        assertEquals(400, page.call("live_requestHostTabSwitch", json("direction" to "up"))!!.getInt("code"))
        page.call("live_setPanelOpen", json("open" to true))
        page.call("live_setHorizontalGestureLock", json("locked" to true))
        assertTrue(host.await({ gestureRoot().panelOpen && gestureRoot().horizontalGestureLocked }, 5_000))
        page.call("live_setScreenCapturePage", json("page" to "room", "roomVisible" to true))
        // A visible room page must set FLAG_SECURE on the activity window, which blocks screen
        // capture.
        assertTrue(host.await({ host.activity().window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }, 5_000))
    }

    @Test
    fun aSecondaryPageGoesFullScreenAndBackReturns() {
        val root = gestureRoot()
        val answer = page.call("live_prepareSecondary", json("page" to "profile"))!!
        assertTrue(answer.getJSONObject("data").getBoolean("accepted"))
        assertEquals(listOf("willEnterSecondary", "onPageLevelChanged", "didEnterSecondary"),
            dartEvents().filter { it.contains("Secondary") || it == "onPageLevelChanged" })
        // While the secondary page is shown, the gesture root sits directly in
        // android.R.id.content.
        assertTrue("moved over the window", root.parent === host.activity().findViewById(android.R.id.content))
        // The first back is handled (true) and leaves the secondary page. A second back, with
        // nothing left to close, gives false.
        assertEquals(true, host.call("handleBack", mapOf("token" to 1)).value)
        assertTrue(host.await({ "didExitSecondary" in dartEvents() }, 5_000))
        assertTrue(dartEvents().indexOf("willExitSecondary") < dartEvents().indexOf("didExitSecondary"))
        assertFalse(root.parent === host.activity().findViewById(android.R.id.content))
        assertEquals(false, host.call("handleBack", mapOf("token" to 1)).value)
    }

    @Test
    fun roomEntryPresentation() {
        // Room 61 is open but not live, so entry e1 ends in live_enterFailed. The presentation
        // calls after it still accept e1.
        server.openRoom("61", 9000).live = false
        val rooms = JSONArray().put(json("roomId" to "61", "rtcChannel" to "live-61", "rtcToken" to "t"))
        assertEquals("accepted", page.call("live_seamlessEnter", json("entryId" to "e1", "roomId" to "61", "feedContext" to "recommend", "rooms" to rooms))!!.getString("msg"))
        page.awaitEvent("live_enterFailed")!!
        assertEquals(0, page.call("live_prepareRoomEntry", json("entryId" to "e1"))!!.getInt("code"))
        assertEquals(0, page.call("live_roomEntryPainted", json("entryId" to "e1"))!!.getInt("code"))
        // An unknown entry id gives -1. After cancelling, e1 gives -1 as well, and so does a
        // cancel without an id.
        assertEquals(-1, page.call("live_roomEntryPainted", json("entryId" to "e2"))!!.getInt("code"))
        assertEquals(0, page.call("live_cancelRoomEntry", json("entryId" to "e1"))!!.getInt("code"))
        assertEquals(-1, page.call("live_prepareRoomEntry", json("entryId" to "e1"))!!.getInt("code"))
        assertEquals(-1, page.call("live_cancelRoomEntry")!!.getInt("code"))
    }
}
