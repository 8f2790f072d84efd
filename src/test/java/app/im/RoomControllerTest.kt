/*
 * Drives RoomController with a hand-answered IM SDK: every login step succeeds at once, while each
 * joinRoom is recorded with its callback so the test decides when it answers. After joins to rooms
 * a and b in turn, the older join succeeds late and the controller must leave a and report no
 * joined room. Then the newer join succeeds and the status becomes JOINED. Finally a destroyed
 * event through the stored listener must move it to FAILED with the DESTROYED kind.
 */
package app.im

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The IM room controller's rules: a superseded room generation's join is undone; a lost room fails. */
@RunWith(RobolectricTestRunner::class)
class RoomControllerTest {
    /** An IM SDK whose answers the test gives. */
    private class ManualSdk : RoomController.ImSdk {
        val joins = mutableListOf<Pair<String, RoomController.LoginCallback>>()
        val left = mutableListOf<String>()
        lateinit var listener: RoomController.ImListener
        override fun initSdk(appKey: String, callback: RoomController.LoginCallback) = callback.onSuccess()
        override fun loginWithToken(userId: String, token: String, callback: RoomController.LoginCallback) = callback.onSuccess()
        override fun refreshLogin(token: String, callback: RoomController.LoginCallback) = callback.onSuccess()
        /**
         * Left unanswered here; the test later calls onSuccess on the stored callback.
         */
        override fun joinRoom(roomId: String, callback: RoomController.LoginCallback) { joins += roomId to callback }
        override fun leaveRoom(roomId: String) { left += roomId }
        override fun logout() = Unit
        override fun isLoggedInAs(userId: String) = false
        override fun addListener(listener: RoomController.ImListener) { this.listener = listener }
        override fun releaseListeners() = Unit
    }

    @Test
    fun aStaleJoinIsUndoneAndALostRoomFails() {
        val sdk = ManualSdk()
        val controller = RoomController(sdk, RoomControllerLog(ImManager(RuntimeEnvironment.getApplication())))
        controller.startConnect(RoomController.JoinRequest("key", "u1", "t"))
        controller.joinRoom("a", 1)
        // Generation 2 supersedes generation 1 before either join has answered.
        controller.joinRoom("b", 2)
        sdk.joins[0].second.onSuccess()
        assertEquals(listOf("a"), sdk.left)
        assertNull(controller.getSnapshot().joinedRoomId)
        sdk.joins[1].second.onSuccess()
        assertEquals("b", controller.getSnapshot().joinedRoomId)
        assertEquals(RoomController.RoomStatus.JOINED, controller.getSnapshot().status)
        sdk.listener.onChatRoomDestroyed("b")
        assertEquals(RoomController.RoomStatus.FAILED, controller.getSnapshot().status)
        assertEquals(RoomController.ErrorKind.DESTROYED, controller.getSnapshot().errorKind)
    }
}
