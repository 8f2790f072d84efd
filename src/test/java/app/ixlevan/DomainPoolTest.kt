package app.ixlevan

import bridge.SdkAccountTest
import bridge.SdkRuntime
import com.zb.live.example.FlutterHost
import com.zb.live.stub.LiveApiServer
import kotlin.concurrent.thread
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account's requests go to the API domain the pool picks, and fail over to another. */
@RunWith(RobolectricTestRunner::class)
class DomainPoolTest {
    /**
     * The server presents this one certificate and the client trusts it.
     */
    private val cert = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
    private lateinit var server: LiveApiServer
    private lateinit var host: FlutterHost

    @Before
    fun start() {
        server = LiveApiServer("app-1", HandshakeCertificates.Builder().heldCertificate(cert).build().sslContext())
        val trust = HandshakeCertificates.Builder().addTrustedCertificate(cert.certificate).build()
        // SdkRuntime.httpClient is shared global state, so stop puts a default client back.
        SdkRuntime.httpClient = app.chat.ChatApiClient.clientFactory.createClient().newBuilder()
            .sslSocketFactory(trust.sslSocketFactory(), trust.trustManager).build()
        host = FlutterHost {}.attach()
        host.loginReply = SdkAccountTest.assertion("app-1", "alice")
        val pool = mapOf("productCode" to "live", "apiKey" to LiveApiServer.POOL_API_KEY, "provinceCode" to "11",
            "apiOrigins" to listOf(server.origin(0)))
        host.call("initialize", mapOf("authGeneration" to 1, "appId" to "app-1", "apiBaseUrl" to server.origin(1),
            "loginOrigin" to "https://h5.test", "pool" to pool))
    }

    @After
    fun stop() {
        host.detach()
        server.close()
        SdkRuntime.httpClient = app.chat.ChatApiClient.clientFactory.createClient()
    }

    private fun profileFrom(): String {
        var answer: Any? = null
        // The request runs off the test thread and stores its result or the thrown error; a
        // non-null answer ends the wait, and a stored error then fails the cast.
        thread { answer = runCatching { SdkRuntime.account().request("GET", "/user/api/v1/profile") }.getOrElse { it } }
        assertTrue(host.await({ answer != null }, 20_000))
        assertEquals(0, (answer as JSONObject).getInt("code"))
        // Returns the origin of the latest profile request, the log line's text before its first
        // space.
        return server.originLog.last { it.endsWith("GET /user/api/v1/profile") }.substringBefore(' ')
    }

    @Test
    fun requestsFollowThePoolAndFailOver() {
        assertTrue(host.await({ SdkRuntime.account().sessionJson().optBoolean("loggedIn") }, 20_000))
        assertTrue("the pool was asked", server.originLog.any { it.startsWith(server.origin(0) + " GET /v1/domains/available") })
        assertEquals(server.origin(1), profileFrom())
        server.failOrigin(1)
        // Once origin 1 fails, the request goes to origin 2, and the server gets a report that
        // names origin 1 as unreachable.
        assertEquals(server.origin(2), profileFrom())
        assertTrue(host.await({ server.failureReports.isNotEmpty() }, 10_000))
        assertEquals(server.origin(1), server.failureReports[0].getString("domain_url"))
        assertEquals("unreachable", server.failureReports[0].getString("error_type"))
    }

    @Test
    fun withoutAPoolTheFixedBaseUrlIsTheRoute() {
        // A second generation without a pool, pointing at origin 2, replaces setup's
        // initialization.
        host.call("initialize", mapOf("authGeneration" to 2, "appId" to "app-1", "apiBaseUrl" to server.origin(2),
            "loginOrigin" to "https://h5.test"))
        assertTrue(host.await({ SdkRuntime.account().sessionJson().optBoolean("loggedIn") }, 20_000))
        assertEquals(server.origin(2), profileFrom())
    }

    @Test
    fun aSignedSnapshotLeadsToThePoolWhoseOriginsAreKept() {
        val pool = mapOf("productCode" to "live", "apiKey" to LiveApiServer.POOL_API_KEY, "provinceCode" to "11",
            "domainSnapshotUrls" to listOf(server.origin(0) + "/seed/domains?product=live"), "seedKeys" to server.seedKeys)
        // With a blank apiBaseUrl, the route comes only from the snapshot, which is checked
        // against the server's seed keys.
        host.call("initialize", mapOf("authGeneration" to 2, "appId" to "app-1", "apiBaseUrl" to "", "loginOrigin" to "https://h5.test", "pool" to pool))
        assertTrue(host.await({ SdkRuntime.account().sessionJson().optBoolean("loggedIn") }, 20_000))
        assertEquals(server.origin(1), profileFrom())
        // The stored pool endpoints keep origin 0, the pool origin reached through the snapshot.
        val stored = ClientConfigStore(host.activity(), "live").loadPoolEndpoints()!!
        assertEquals(listOf(server.origin(0)), stored.origins)
    }

    @Test
    fun aFailingDomainIsReportedOncePerMinute() {
        val config = IxleVanConfig("live", LiveApiServer.POOL_API_KEY, "11", listOf(server.origin(0)), emptyMap(), 300, emptyList(), emptyList())
        val client = IxleVanClient(config, SdkRuntime.httpClient)
        val domain = ClientDomainItem("api", server.origin(1), "", 0, server.origin(1))
        val response = ClientDomainsResponse(1, 0, listOf(domain), 0, server.origin(0), 1, null)
        val endpoint = app.chat.Endpoint(server.origin(1))
        // Two refusals and one reset for the same domain must yield a single report.
        repeat(2) { client.reportFailure(SdkRuntime.scope, response, endpoint, java.net.ConnectException("refused"), 20) }
        client.reportFailure(SdkRuntime.scope, response, endpoint, java.io.IOException("reset"), 20)
        assertTrue(host.await({ server.failureReports.isNotEmpty() }, 10_000))
        // Waits 500 ms on a condition that never holds, so any late second report would show in
        // the count.
        host.await({ false }, 500)
        assertEquals(1, server.failureReports.size)
    }

    @Test
    fun poolSettingsAreChecked() {
        // Each config differs from a passing one in one field: a plain http pool origin, province
        // 99 instead of 11, or an empty origin list, and each must be rejected.
        assertThrows(IllegalArgumentException::class.java) {
            IxleVanConfig("live", "k", "11", listOf("http://127.0.0.1:1"), emptyMap(), 300, emptyList(), emptyList())
        }
        assertThrows(IllegalArgumentException::class.java) {
            IxleVanConfig("live", "k", "99", listOf("https://pool.test"), emptyMap(), 300, emptyList(), emptyList())
        }
        assertThrows(IllegalArgumentException::class.java) {
            IxleVanConfig("live", "k", "11", emptyList(), emptyMap(), 300, emptyList(), emptyList())
        }
    }
}
