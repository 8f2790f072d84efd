package bridge

import android.content.Context
import android.content.pm.PackageManager
import com.zb.live.sdk.onevone.OnevoneCallActivity
import io.agora.rtc2.RtcEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One-to-one calls from the page: the call screen, its media, and the server's call state. */
class CallBridgeTest : PageTestBase() {
    private fun call() = server.calls.values.single()

    private fun callScreen() = host.container() as? OnevoneCallActivity

    @Test
    fun aVideoCallConnectsAndEnds() {
        shadowOf(host.activity().application).grantPermissions("android.permission.RECORD_AUDIO", "android.permission.CAMERA")
        assertEquals(0, page.call("call_start", json("anchorId" to "88", "kind" to "video"))!!.getInt("code"))
        assertTrue(host.await({ callScreen() != null }, 5_000))
        val prefs = host.activity().getSharedPreferences("live_onevone_pending", Context.MODE_PRIVATE)
        assertEquals(call().id.toString(), prefs.getString("app-1:77:1001", null))
        server.answerCall(call().id)
        assertTrue(host.await({ call().status == "active" }, 10_000))
        assertEquals(call().channel, RtcEngine.current()!!.channel)
        assertEquals("rtc-app-1", RtcEngine.current()!!.let { SdkRuntime.account().agoraAppId() })
        call().rtcToken = "token-renewed"
        assertTrue("the call's token is renewed", host.await({ RtcEngine.current()!!.token == "token-renewed" }, 10_000))
        assertEquals(0, page.call("call_cancelStart")!!.getInt("code"))
        assertTrue(host.await({ call().status == "ended" }, 10_000))
        assertTrue(host.await({ prefs.getString("app-1:77:1001", null) == null }, 5_000))
        assertEquals(400, page.call("call_start", json("anchorId" to "88", "kind" to "fax"))!!.getInt("code"))
    }

    @Test
    fun aCallInterruptedBeforeIsEndedInsteadOfDialingAgain() {
        val created = page.call("http_request", json("method" to "POST", "path" to "/room/api/v1/1v1/anchors/90/calls", "body" to json("kind" to "voice")))!!
        val id = created.getJSONObject("data").getJSONObject("body").getJSONObject("data").getString("call_id")
        host.activity().getSharedPreferences("live_onevone_pending", Context.MODE_PRIVATE).edit().putString("app-1:77:1001", id).commit()
        assertEquals(400, page.call("call_start", json("anchorId" to "90", "kind" to "voice"))!!.getInt("code"))
        assertEquals("cancelled", server.calls[id.toLong()]!!.status)
        assertEquals(1, server.calls.size)
    }

    @Test
    fun anAccountChangeEndsTheCall() {
        shadowOf(host.activity().application).grantPermissions("android.permission.RECORD_AUDIO")
        page.call("call_start", json("anchorId" to "91", "kind" to "voice"))
        assertTrue(host.await({ callScreen() != null }, 5_000))
        val config = SdkRuntime.requireLiveConfig()
        SdkRuntime.initialize(host.activity(), com.zb.live.sdk.LiveConfig(config.appId, config.hostUid, config.apiBaseUrl,
            false, null, config.assertionProvider, config.loginOrigin))
        assertTrue(host.await({ callScreen() == null || callScreen()!!.isFinishing }, 10_000))
    }

    @Test
    fun aDeniedMicrophoneCancelsTheCallOnTheServer() {
        assertEquals(0, page.call("call_start", json("anchorId" to "89", "kind" to "voice"))!!.getInt("code"))
        assertTrue(host.await({ callScreen() != null && shadowOf(callScreen()).lastRequestedPermission != null }, 5_000))
        val request = shadowOf(callScreen()).lastRequestedPermission
        callScreen()!!.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(host.await({ call().status == "cancelled" }, 10_000))
        assertTrue(host.await({ callScreen() == null || callScreen()!!.isFinishing }, 5_000))
    }
}
