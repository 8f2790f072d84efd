/*
 * Checks native host services that the page reaches through the bridge, running under Robolectric.
 * Each test calls a page method and then looks at the Android side: files the server received,
 * activities started for a result, the clipboard, started intents, or calls sent to Dart.
 * Uploading and picking pass files by path; the test feeds a picker's result back through the
 * shadow activity. The private-chat test follows one stream by its stream id from connected to
 * disconnected. It then shows that a stream the server refuses ends with disconnected and is never
 * connected.
 */
package bridge

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import org.robolectric.RuntimeEnvironment
import com.zb.live.sdk.CustomerServiceActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Upload, picking, the private-chat stream, host actions and metrics, as the page calls them. */
class HostBridgeTest : PageTestBase() {
    /**
     * The Robolectric application. Files created under its filesDir are the inputs that the page
     * names by path.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Test
    fun uploadSendsThePreparedFile() {
        val file = File(context.filesDir, "voice.m4a").apply { writeText("sound") }
        val answer = page.call("media_upload", json("path" to file.path, "purpose" to "Chat"))!!
        val path = answer.getJSONObject("data").getString("path")
        // The page sends purpose "Chat", but the path is expected under /uploads/chat/, so the
        // purpose must reach the server in lower case.
        assertTrue(path, path.startsWith("/uploads/chat/"))
        assertEquals("sound", String(server.upload(path)!!))
        // The upload cache directory must be empty afterwards, so the prepared copy has to be
        // removed once it is sent.
        assertTrue(File(context.cacheDir, "upload").list()!!.isEmpty())
        // An unknown purpose is refused with 400, and so is a path with no file behind it.
        assertEquals(400, page.call("media_upload", json("path" to file.path, "purpose" to "secret"))!!.getInt("code"))
        assertEquals(400, page.call("media_upload", json("path" to "/nope/file", "purpose" to "chat"))!!.getInt("code"))
    }

    @Test
    fun pickedImageIsCopiedForThePage() {
        val picked = File(context.filesDir, "photo.txt").apply { writeText("picture") }
        val id = page.send("user_pickImage")
        // host.idle lets the page call run, so the picker activity has been started before the
        // test reads it from the shadow.
        host.idle()
        val shadow = shadowOf(host.activity())
        val request = shadow.nextStartedActivityForResult
        // The result carries a file URI. The answer must point to a copy with the same content and
        // must include a JPEG data-URI preview.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val data = page.answer(id)!!.getJSONObject("data")
        assertEquals("picture", File(data.getString("path")).readText())
        assertTrue(data.getString("preview").startsWith("data:image/jpeg;base64,"))
        val cancelled = page.send("chat_pickMedia", json("kind" to "video"))
        host.idle()
        val video = shadow.nextStartedActivityForResult
        assertEquals("video/*", video.intent.type)
        // A cancelled pick still answers, with an empty path.
        shadow.receiveResult(video.intent, Activity.RESULT_CANCELED, null)
        assertEquals("", page.answer(cancelled)!!.getJSONObject("data").getString("path"))
    }

    @Test
    fun privateChatEventsStreamUntilStopped() {
        assertEquals("started", page.call("chat_subscribe", json("streamId" to "s1"))!!.getString("msg"))
        // Waiting for the connected event means the stream is open before the server sends
        // anything.
        page.awaitEvent("chat_event") { it.optString("type") == "connected" }!!
        // 2002 writes to 1001; LiveApiServer gives its first signed-in user id 1001, and
        // sendPrivate adds the message to the lists of both users.
        server.sendPrivate(2002, 1001, "hi")
        val message = page.awaitEvent("chat_event") { it.optString("type") == "message" }!!
        // The event carries the whole message as a JSON string in its json field.
        assertTrue(message.getString("json").contains("\"content\":\"hi\""))
        assertEquals("stopped", page.call("chat_stop", json("streamId" to "s1"))!!.getString("msg"))
        assertEquals("s1", page.awaitEvent("chat_event") { it.optString("type") == "disconnected" }!!.getString("streamId"))
        assertEquals(400, page.call("chat_subscribe")!!.getInt("code"))
        // With chatStreamOpen false, LiveApiServer answers the stream with a JSON error instead of
        // an event stream. Stream s2 must then end as disconnected and never report connected.
        server.chatStreamOpen = false
        page.call("chat_subscribe", json("streamId" to "s2"))
        page.awaitEvent("chat_event") { it.optString("streamId") == "s2" && it.optString("type") == "disconnected" }!!
        assertTrue(page.events().none { it.getJSONObject("data").optString("streamId") == "s2" && it.getJSONObject("data").optString("type") == "connected" })
    }

    @Test
    fun hostActionsAndMetrics() {
        assertEquals(0, page.call("system_copyText", json("text" to "room 42"))!!.getInt("code"))
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("room 42", clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals(0, page.call("pay_openH5", json("url" to "https://pay.test/order/1"))!!.getInt("code"))
        // pay_openH5 starts an outside activity with the URL as its data.
        assertEquals("https://pay.test/order/1", shadowOf(host.activity().application).nextStartedActivity.dataString)
        assertEquals(0, page.call("customer_openH5", json("url" to "https://help.test/chat"))!!.getInt("code"))
        // customer_openH5 opens CustomerServiceActivity inside the app. An http URL is refused
        // with 400, and live_openUrl with an ftp URL fails with -1.
        assertTrue(host.container() is CustomerServiceActivity)
        assertEquals(400, page.call("customer_openH5", json("url" to "http://help.test/chat"))!!.getInt("code"))
        assertEquals(-1, page.call("live_openUrl", json("url" to "ftp://files.test"))!!.getInt("code"))
        assertEquals(0, page.call("metrics_track", json("name" to "tap", "props" to json("x" to 1)))!!.getInt("code"))
        assertEquals(0, page.call("metrics_flush")!!.getInt("code"))
        assertEquals("ok", page.call("live_feedAcceptTrace", json("event" to "accept"))!!.getString("msg"))
        assertEquals(0, page.call("app_close")!!.getInt("code"))
        // app_close does not finish the activity itself here; the request shows up as
        // onRequestClose among the Dart calls.
        assertTrue(host.await({ host.toDart.any { it.method == "onRequestClose" } }, 5_000))
    }
}
