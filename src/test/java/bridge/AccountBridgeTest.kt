package bridge

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Session, code login and the HTTP proxy, as the page calls them through the JS bridge. */
class AccountBridgeTest : PageTestBase() {
    @Test
    fun sessionAndCodeLogin() {
        val session = page.call("auth_getSession")!!.getJSONObject("data")
        assertEquals("1001", session.getString("userId"))
        assertEquals("77", session.getString("hostUid"))
        assertTrue(session.getString("deviceId").isNotEmpty())
        val send = page.call("http_request", json("method" to "POST", "path" to "/auth/h5/code/send", "body" to json("phone" to "13800000000")))
        assertEquals(0, send!!.getInt("code"))
        val wrong = page.call("auth_codeLogin", json("body" to json("phone" to "13800000000", "code" to "000000")))
        assertEquals(4002, wrong!!.getInt("code"))
        val code = server.sentCode("13800000000")
        val login = page.call("auth_codeLogin", json("body" to json("phone" to "13800000000", "code" to code)))
        assertEquals("13800000000", login!!.getJSONObject("data").getString("phone"))
        assertEquals(400, page.call("auth_codeLogin")!!.getInt("code"))
    }

    @Test
    fun httpRequestsGoWithTheAccountsAuth() {
        val answer = page.call("http_request", json("method" to "GET", "path" to "/user/api/v1/profile"))!!.getJSONObject("data")
        assertEquals(200, answer.getInt("httpStatus"))
        assertEquals(1001, answer.getJSONObject("body").getJSONObject("data").getInt("user_id"))
        assertEquals("managed_by_native", page.call("http_request", json("path" to "/room/api/v1/rooms/5/heartbeat"))!!.getString("msg"))
        assertEquals(400, page.call("http_request", json("method" to "GET"))!!.getInt("code"))
        assertEquals(404, page.call("no_such_action")!!.getInt("code"))
    }

    @Test
    fun aCancelledRequestEnds() {
        val slow = page.send("http_request", json("requestId" to "r1", "path" to "/message/api/v1/chat/events"))
        assertTrue(host.await({ "GET /message/api/v1/chat/events" in server.log }, 10_000))
        assertEquals(0, page.call("http_cancel", json("requestId" to "r1"))!!.getInt("code"))
        assertEquals(500, page.answer(slow)!!.getInt("code"))
    }
}
