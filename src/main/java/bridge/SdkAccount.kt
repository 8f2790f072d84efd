package bridge

import android.content.Context
import app.chat.BaseUrlProvider
import app.chat.ChatApiClient
import app.chat.Endpoint
import app.ixlevan.ClientConfigStore
import app.ixlevan.DomainRouter
import app.ixlevan.IxleVanClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import app.chat.CancellationHandle
import app.chat.ApiException
import app.h5.H5Info
import app.logging.Logger
import app.snapshot.LoginAssertionException
import com.zb.live.sdk.LiveConfig
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * The logged-in account over the live API: logs in by exchanging the host's login assertion,
 * holds the session, and sends the account's requests (401: one refresh and one retry).
 */
class SdkAccount(
    private val config: LiveConfig,
    baseUrl: String,
    context: Context,
    httpClient: OkHttpClient,
    scope: CoroutineScope,
) {
    /**
     * The router picks the API domain every request goes to: from the domain pool when one is
     * configured, else the fixed HTTPS base URL (the router takes no other; a plain-HTTP base URL is
     * used as it is).
     */
    private val router = if (config.poolConfig == null && !baseUrl.startsWith("https://")) null else DomainRouter(
        store = ClientConfigStore(context, config.poolConfig?.storageName ?: "fixed"),
        fixedBaseUrl = baseUrl,
        externalScope = scope,
        poolClient = config.poolConfig?.let { IxleVanClient(it, httpClient) },
        secureTransport = true,
    )

    /** Changes whenever the signed-in user changes; state captured under an older one is stale. */
    @Volatile
    var accountGeneration: Long = generations.incrementAndGet()
        private set
    @Volatile private var token: String? = null
    @Volatile private var expiresAt = 0L
    @Volatile private var userId = ""
    @Volatile private var agoraAppId = ""
    private val chatEpoch = AtomicLong()
    private val chatStreams = ConcurrentHashMap<String, CancellationHandle>()
    @Volatile private var lastError: String? = null

    val client = ChatApiClient(
        BaseUrlProvider(baseUrl), { ensureAccessToken() }, { invalidateToken() }, null,
        router?.let { r -> { runBlocking { runCatching { r.ensureResolved() } }; r.currentRouteCopy } },
        router?.let { r -> { endpoint: Endpoint, waitMs: Long -> runBlocking { r.recoverApiDomain(endpoint, waitMs) } } },
        httpClient,
        router?.let { r -> { endpoint: Endpoint, error: IOException, elapsedMs: Long -> r.reportFailure(endpoint, error, elapsedMs) } },
    )

    /**
     * The session token, logging in first when there is none or it expired. Blocks: never call on
     * the main thread. Null when the login failed ([lastAuthError] says why).
     */
    @Synchronized
    fun ensureAccessToken(): String? {
        token?.takeIf { System.currentTimeMillis() < expiresAt }?.let { return it }
        return try {
            val assertion = config.assertionProvider.fetchAssertion(config.loginOrigin)
            val data = client.exchangeAssertion(assertion.appId, assertion.assertion, config.loginOrigin)
            val user = data.optString("user_id")
            if (user != userId) accountGeneration = generations.incrementAndGet()
            userId = user
            agoraAppId = data.optString("agora_app_id")
            // Renewed at 90% of its lifetime.
            expiresAt = System.currentTimeMillis() + data.optLong("expires_in", 3600) * 1000 * 9 / 10
            lastError = null
            data.optString("access_token").ifBlank { null }.also { token = it }
        } catch (e: RuntimeException) {
            Logger.warn(TAG, "login failed", e)
            lastError = when (e) {
                is ApiException -> "${e.message} (${e.code})"
                is LoginAssertionException -> "${e.message} (${e.code})"
                else -> e.message ?: "login failed"
            }
            token = null
            null
        }
    }

    private fun invalidateToken() {
        token = null
    }

    fun lastAuthError(): String? = lastError

    fun userId(): String = userId

    /** The Agora RTC app id the login gave. */
    fun agoraAppId(): String = agoraAppId

    /** What the page may know of the session. */
    fun sessionJson(): JSONObject = JSONObject()
        .put("appId", config.appId)
        .put("hostUid", config.hostUid)
        .put("userId", userId)
        .put("loggedIn", token != null)
        .put("accountSessionId", accountGeneration.toString())

    /** An authenticated request: the raw answer {code, message, data, _httpStatus}. */
    fun request(
        method: String,
        path: String,
        query: JSONObject? = null,
        body: JSONObject? = null,
        h5Info: H5Info? = null,
        externalCloseable: CancellationHandle? = null,
    ): JSONObject = client.request(method, path, query, body, true, false, h5Info, null, externalCloseable)

    /** Signs the user in by an SMS code (the body the page sends: phone, code). */
    fun codeLogin(body: JSONObject, h5Info: H5Info?): JSONObject =
        client.postJson("/auth/h5/code/login", body, true, h5Info)

    /** The wallet: {diamond, diamond_debt}. */
    fun wallet(): JSONObject = client.getJson("/user/api/v1/wallet", null, true)

    /** The H5 page's current release: {version_code, version_name, url}. */
    fun h5Release(): JSONObject = client.getJson("/app/api/v1/h5/release", null, true)

    /** A fresh IM token for the signed-in user. */
    fun imToken(): String = client.postJson("/message/api/v1/im/token", JSONObject(), true, null).getString("token")

    /** Uploads a file for a purpose; the answer's data (with the stored path). */
    fun uploadFile(file: File, purpose: String, mimeType: String, h5Info: H5Info?): JSONObject =
        client.uploadFile("/common/api/v1/upload", file, purpose, mimeType, true, h5Info)

    /** Bumped by each private-chat stream opened; a stream's end is reported only while current. */
    fun chatEpoch(): Long = chatEpoch.get()

    fun openChatStream(streamId: String) {
        chatEpoch.incrementAndGet()
        chatStreams.put(streamId, CancellationHandle())?.cancel()
    }

    /** Reads the private-chat events after a message id until the stream ends or is stopped. */
    fun streamChat(streamId: String, after: String, h5Info: H5Info?, onEvent: (String, String) -> Unit) {
        val handle = chatStreams[streamId] ?: throw IOException("stream $streamId not open")
        val token = ensureAccessToken() ?: throw ApiException(1002, lastError ?: "not logged in", 401)
        try {
            client.streamChatEvents(token, after, handle, h5Info, onEvent)
        } finally {
            chatStreams.remove(streamId, handle)
        }
    }

    fun stopChatStream(streamId: String) {
        chatStreams.remove(streamId)?.cancel()
    }

    private companion object {
        const val TAG = "SdkAccount"
        val generations = AtomicLong()
    }
}
