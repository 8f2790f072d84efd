/*
 * Each test gets a fresh API server, a host attached to the plug-in, a completed login and
 * embedded container 1 before it runs. The host is detached before the server closes. openPage
 * embeds only after the account reports loggedIn, so subclasses start with a live session and the
 * server's base URL as the API origin.
 */
package bridge

import com.zb.live.example.FlutterHost
import com.zb.live.example.Page
import com.zb.live.example.RecordingWebView
import com.zb.live.stub.LiveApiServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The plug-in initialized and logged in against the API replacement, a container and its page. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
abstract class PageTestBase {
    protected lateinit var server: LiveApiServer
    protected lateinit var host: FlutterHost
    protected lateinit var page: Page

    @Before
    fun openPage() {
        server = LiveApiServer("app-1")
        host = FlutterHost {}.attach()
        // initialize triggers the host's login-assertion request, so this reply must be set first;
        // its appId matches the one passed to initialize.
        host.loginReply = SdkAccountTest.assertion("app-1", "alice")
        host.call("initialize", mapOf("authGeneration" to 1, "appId" to "app-1", "hostUid" to "77",
            "apiBaseUrl" to server.baseUrl, "loginOrigin" to "https://h5.test"))
        // The login finishes asynchronously, so this polls the session for up to ten seconds; if
        // it fails here, every subclass test fails in setup.
        assertTrue(host.await({ SdkRuntime.account().sessionJson().optBoolean("loggedIn") }, 10_000))
        page = host.embed(1) {}
    }

    @After
    fun stopServer() {
        host.detach()
        server.close()
    }

    /**
     * Later pairs with a repeated key overwrite earlier ones, as JSONObject.put does.
     */
    protected fun json(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } }
}
