/*
 * Finds, checks and maintains a pool of service domains for one product and province. fetchApi and
 * fetchResource go through fetchWithSpec. It asks each known pool origin's /v1/domains/available
 * in turn, then (for api only) the CDN api lists, then the signed or encrypted snapshots, and
 * takes the first answer that parses. verify and selectHealthy probe /user/healthz on the returned
 * api domains, and applyUpdate folds an answer's revision into the stored origins and revision.
 * Every request goes through execute and is wrapped by attempt, so one failing source yields null
 * and the next is tried. A closed flag stops all further requests.
 */
package app.ixlevan

import app.chat.Endpoint
import app.chat.NetworkErrorClassifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * nowMs is injectable so expiry, verification times and the failure-report window can be driven by
 * a test clock. requireHttps governs every URL check made by parseOriginUrl and parseBaseUrl.
 */
class IxleVanClient(
    config: IxleVanConfig,
    client: OkHttpClient = OkHttpClient(),
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val requireHttps: Boolean = true,
) {
    companion object {
        /**
         * Upper bound for one CDN api list fetch; the deadline's remaining time can shorten it
         * further.
         */
        const val API_LIST_TIMEOUT_MS: Long = 2_000L
    }

    // Extends IOException but is rethrown by attempt rather than turned into null, so callers see
    // it.
    class PoolException(message: String) : IOException(message)
    // Among several snapshots, the one with the highest version wins in fetchWithSpec.
    data class PoolSnapshot(val version: Long, val origins: List<String>)

    // The list and map fields are passed through toList and toMap, so this client works on its own
    // collections rather than the caller's.
    private val config = config.copy(
        config.productCode, config.apiKey, config.provinceCode, config.apiOrigins.toList(),
        config.seedKeys.toMap(), config.cacheTtlSeconds, config.domainSnapshotUrls.toList(),
        config.resourceCdnApiListUrls.toList(),
    )
    // Built on the client as passed in, not on the tighter httpClient below.
    private val resolver = ResourceDomainProbe(client, requireHttps)
    // Short timeouts and no retries keep one dead origin from stalling the walk through
    // candidates. Redirects are off, so any answer comes from the URL that was requested.
    private val httpClient = client.newBuilder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(3, TimeUnit.SECONDS)
        .callTimeout(3, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    // Used only by fetchSnapshot to turn a snapshot body into JSON.
    private val hostFilter = SeedEnvelopeDecoder(this.config.productCode, this.config.seedKeys)
    // Maps a reported domain's reportBaseUrl to the time it was reported; reportFailure uses it to
    // throttle reports.
    private val failedOrigins = mutableMapOf<String, Long>()
    // Configured entry points in canonical form: parsed as base URLs, with the trailing slash
    // trimmed and unparsable ones dropped. Pool answers, health checks and parseAllowedOrigin all
    // refuse these origins.
    @Volatile private var businessOrigins: Set<String> = this.config.apiOrigins.mapNotNull {
        parseBaseUrl(it)?.toString()?.trimEnd('/')
    }.toSet()
    // Pool origins learned from a snapshot or from applyUpdate.
    private var origins: List<String> = emptyList()
    @Volatile private var closed = false
    // Last revision accepted by applyUpdate. It is passed as minRevision, so pool answers older
    // than it are rejected when a province is set.
    private var revision = 0L

    // The new client starts with empty origins, revision 0 and no throttle entries, and builds on
    // the already tightened httpClient.
    fun copy(): IxleVanClient =
        IxleVanClient(config, httpClient, nowMs, requireHttps)

    // The zero timeout is never used for resources, because fetchWithSpec gives the resource walk
    // no overall limit.
    suspend fun fetchResource(deadline: Deadline, state: PoolEndpointState): ClientDomainsResponse? =
        fetchWithSpec("resource", 0L, deadline, state)

    // All lists are fetched at once; any that fail, time out or hold no api domain come back null
    // and are dropped.
    private suspend fun fetchResourceCdnApiLists(deadline: Deadline): List<ClientDomainsResponse> =
        coroutineScope {
            config.resourceCdnApiListUrls.map { url ->
                async { fetchResourceCdnApi(url, deadline) }
            }.awaitAll().filterNotNull()
        }

    suspend fun fetchApi(timeoutMs: Long, deadline: Deadline, state: PoolEndpointState): ClientDomainsResponse? =
        fetchWithSpec("api", timeoutMs, deadline, state)

    // Snapshot URLs only need to pass parseOriginUrl, so unlike pool origins they may carry a path
    // and query.
    private suspend fun fetchSnapshot(url: String): PoolSnapshot? = attempt {
        if (parseOriginUrl(url) == null) return@attempt null
        val json = execute(Request.Builder().url(url).build()) ?: return@attempt null
        val data = hostFilter.decryptSeed(json, "domains")
        val version = data.getLong("version")
        val domains = data.getJSONArray("domains")
        // A snapshot with 0 or more than 8 domains fails here and, through attempt, counts as no
        // snapshot.
        require(domains.length() in 1..8)
        PoolSnapshot(
            version = version,
            origins = (0 until domains.length()).map {
                // One unparsable origin rejects the whole snapshot rather than being skipped.
                parseBaseUrl(domains.getString(it))?.toString()?.trimEnd('/')
                    ?: throw IllegalStateException("Invalid pool origin")
            }.distinct(),
        )
    }

    private suspend fun fetchResourceCdnApi(url: String, deadline: Deadline): ClientDomainsResponse? =
        attempt(minOf(API_LIST_TIMEOUT_MS, deadline.remainingMillis())) {
            val json = execute(Request.Builder().url(url).build()) ?: return@attempt null
            val root = JSONObject(json)
            require(root.getInt("code") == 0)
            val data = root.getJSONObject("data")
            val sourceRevision = data.getLong("revision")
            require(sourceRevision >= 0L)
            val domainArray = data.getJSONArray("domains")
            // Keeps only entries of type api with a valid base URL. A missing priority sorts last,
            // and because the sort is stable, distinctBy keeps the lowest-priority copy of a
            // repeated URL. For example, the same URL listed with priority 5 and then 1 is kept
            // with priority 1.
            val domains = (0 until domainArray.length())
                .mapNotNull { domainArray.optJSONObject(it) }
                .mapNotNull {
                    if (it.optString("type") != "api") {
                        null
                    } else {
                        val u = parseBaseUrl(it.optString("base_url")) ?: return@mapNotNull null
                        ClientDomainItem("api", u.toString().trimEnd('/'), "", it.optInt("priority", Int.MAX_VALUE), null)
                    }
                }
                .sortedBy { it.priority }
                .distinctBy { it.baseUrl }
            if (domains.isEmpty()) return@attempt null
            // Such an answer carries no expiry, no poolApiOrigin and no endpoint update, so
            // reportFailure ignores failures traced back to it.
            ClientDomainsResponse(sourceRevision, data.getLong("server_time"), domains, 0L, null, 0L, null)
        }

    private suspend fun fetchWithSpec(
        kind: String,
        timeoutMs: Long,
        deadline: Deadline,
        state: PoolEndpointState,
    ): ClientDomainsResponse? = coroutineScope {
        // The stored pool origins, then the configured entry points.
        val candidates = ((if (kind == "resource") state.clientCandidateOrigins() else state.allOrigins()) + config.apiOrigins).distinct()
        // For api, timeoutMs bounds the whole walk and a value of zero or less skips it entirely.
        // For resources, only the per-request limit in attempt applies.
        val found = withTimeoutOrNull(if (kind == "resource") Long.MAX_VALUE else timeoutMs) {
            // Candidates are asked one at a time; an invalid candidate URL fails inside
            // fetchAvailable and is skipped.
            candidates.firstNotNullOfOrNull { origin -> fetchAvailable(origin, revision, kind) }
        }
        if (found != null) return@coroutineScope found
        if (kind == "api") {
            // Of all CDN lists that answered, the one with the highest revision is used.
            fetchResourceCdnApiLists(deadline).maxByOrNull { it.revision }
                ?.let { return@coroutineScope it }
        }
        if (config.domainSnapshotUrls.isEmpty()) return@coroutineScope null
        val snapshot = config.domainSnapshotUrls
            .map { url -> async { fetchSnapshot(url) } }
            .awaitAll()
            .filterNotNull()
            .maxByOrNull { it.version }
            ?: return@coroutineScope null
        // The snapshot's origins are kept before any of them is probed, so they stay even if every
        // probe fails; the answer carries them for the router to store.
        origins = snapshot.origins
        // The attached PoolEndpointState hands the snapshot's origins and version to the caller
        // along with the answer.
        snapshot.origins.firstNotNullOfOrNull { origin -> fetchAvailable(origin, revision, kind) }?.let {
            it.copy(it.revision, it.serverTime, it.domains, it.expiresAt, it.poolApiOrigin, it.verifiedAt,
                PoolEndpointState(snapshot.origins, snapshot.version))
        }
    }

    private suspend fun fetchAvailable(baseUrl: String, minRevision: Long, type: String): ClientDomainsResponse? = attempt {
        // The non-null assertion throws inside attempt for an unparsable candidate, which turns
        // into null.
        val parsed = parseBaseUrl(baseUrl)!!
        val url = parsed.newBuilder()
            .encodedPath("/v1/domains/available")
            .addQueryParameter("product", config.productCode)
            .apply { if (config.provinceCode.isNotEmpty()) addQueryParameter("province", config.provinceCode) }
            .addQueryParameter("type", type)
            .addQueryParameter("limit", "3")
            .build()
        val json = execute(
            Request.Builder().url(url).header("X-Api-Key", config.apiKey).build(),
            allowCache = true,
        ) ?: return@attempt null
        parseAvailable(json, baseUrl, minRevision, type)
    }

    suspend fun selectHealthy(response: ClientDomainsResponse, preferredHost: String): ClientDomainItem? {
        val ordered = response.apiDomains
            .sortedBy { it.baseUrl != preferredHost }
        for (domain in ordered) {
            // Stops between sequential probes once the caller is cancelled, instead of starting
            // another health check.
            coroutineContext.ensureActive()
            if (isHealthy(domain)) return domain
        }
        return null
    }

    suspend fun pickReachable(domains: List<String>): String? = resolver.selectDomain(domains)

    /**
     * Health-checks the api domains in parallel; onFirstVerified hears the response with the first
     * healthy one as soon as it passes. Null when none passes; non-api domains are kept unchecked.
     */
    suspend fun verify(
        result: ClientDomainsResponse,
        onFirstVerified: (ClientDomainsResponse) -> Unit,
    ): ClientDomainsResponse? = coroutineScope {
        val others = result.domains.filter { !it.type.equals("api", ignoreCase = true) }

        fun withVerified(verifiedDomains: List<ClientDomainItem>) = result.copy(
            result.revision, result.serverTime, verifiedDomains + others, result.expiresAt,
            result.poolApiOrigin, nowMs(), result.poolEndpointUpdate,
        )

        // All probes start at once, but they are awaited in list order below. The callback
        // therefore fires for the earliest-listed domain that passes, once every domain ahead of
        // it has resolved.
        val probes = result.apiDomains.map { domain -> async { if (isHealthy(domain)) domain else null } }
        val verified = ArrayList<ClientDomainItem>()
        for (probe in probes) {
            val domain = probe.await()
            if (domain != null) {
                verified.add(domain)
                // Publish as soon as the first domain passes, before the other probes finish.
                if (verified.size == 1) onFirstVerified(withVerified(listOf(domain)))
            }
        }
        if (verified.isEmpty()) null else withVerified(verified)
    }

    suspend fun applyUpdate(
        response: ClientDomainsResponse,
        sessionActive: (ClientDomainsResponse) -> Unit,
    ): ClientDomainsResponse =
        coroutineScope {
            // Revision 0 replaces the whole origin list. The current revision changes nothing, and
            // the next revision adds new base URLs. Anything else is rejected. For example, with
            // stored revision 4, an answer at 5 appends, 7 throws, and 0 resets the list and sets
            // revision to 0.
            when (response.revision) {
                0L -> {
                    val domains = response.domains.map { it.baseUrl }.distinct()
                    if (domains.isEmpty()) throw PoolException("api_list has no pool domains")
                    // The set comparison ignores order, so a reordered but otherwise equal list
                    // leaves origins as they were.
                    if (origins.toSet() != domains.toSet()) {
                        origins = domains
                    }
                }
                revision -> Unit
                revision + 1L -> {
                    response.domains.forEach { entry ->
                        if (entry.baseUrl !in origins) {
                            origins = origins + entry.baseUrl
                        }
                    }
                }
                else -> throw PoolException("inconsistent api_list snapshot")
            }
            // Reached only when the revision was accepted, so a thrown PoolException leaves both
            // origins and revision unchanged.
            revision = response.revision
            sessionActive(response)
            response
        }

    fun close() {
        closed = true
        // Cancels queued and running calls; later calls to execute fail at once because of the
        // flag.
        httpClient.dispatcher.cancelAll()
    }

    fun reportFailure(
        scope: CoroutineScope,
        source: ClientDomainsResponse,
        endpoint: Endpoint,
        error: IOException,
        elapsedMs: Long,
    ) {
        if (closed) return
        // Reports are only sent when a province is configured.
        if (config.provinceCode.isEmpty()) return
        // Only timeouts and unreachable-network errors are reported; any other error returns
        // without a report.
        val reason = when {
            error is SocketTimeoutException -> "timeout"
            error is UnknownHostException ||
                error is ConnectException ||
                error is NoRouteToHostException -> "unreachable"
            NetworkErrorClassifier.isNetworkUnreachable(error, false, false) -> "unreachable"
            else -> return
        }
        // Traces the failing endpoint back to the answer's domain by comparing canonical origins.
        // The report also needs the pool API origin and the domain's reportBaseUrl.
        val domain = source.domains.firstOrNull { domain ->
            parseBaseUrl(domain.baseUrl)?.toString()?.trimEnd('/') == endpoint.origin
        } ?: return
        val apiOrigin = source.poolApiOrigin ?: return
        val api = parseBaseUrl(apiOrigin) ?: return
        val reportBase = domain.reportBaseUrl ?: return
        synchronized(failedOrigins) {
            val now = nowMs()
            // Drops entries older than 60 seconds or stamped in the future. At most 3 distinct
            // domains are then reported per window, and none twice. With reports for three domains
            // at 0, 10 and 20 seconds, a fourth at 30 seconds is dropped, but at 61 seconds the
            // first entry has expired and the fourth goes through.
            failedOrigins.entries.removeAll { (_, time) -> now - time !in 0..59_999 }
            if (reportBase in failedOrigins || failedOrigins.size >= 3) return
            failedOrigins[reportBase] = now
        }
        // Runs in the caller's scope. attempt absorbs any send failure, and the throttle slot
        // stays taken.
        scope.launch {
            attempt {
                val url = api.newBuilder()
                    .encodedPath("/v1/domains/failed")
                    .build()
                val body = JSONObject()
                    .put("product_code", config.productCode)
                    .put("province_code", config.provinceCode)
                    .put("domain_url", reportBase.trimEnd('/'))
                    .put("error_type", reason)
                    .put("dns_success", true)
                    .put("response_time_ms", elapsedMs.toInt().coerceIn(0, 60_000))
                execute(
                    Request.Builder().url(url).header("X-Api-Key", config.apiKey)
                        .post(body.toString().toRequestBody("application/json".toMediaType())).build(),
                )
            }
        }
    }

    // Accepts only origin-style URLs that are not a configured entry point.
    fun parseAllowedOrigin(raw: String): HttpUrl? =
        parseBaseUrl(raw)?.takeIf { it.toString().trimEnd('/') !in businessOrigins }

    private suspend fun execute(request: Request, allowCache: Boolean = false): String? =
        suspendCancellableCoroutine { continuation ->
            if (closed) continuation.resumeWithException(IOException("Domain pool client closed"))
            else {
                val call = httpClient.newCall(request)
                // Cancelling the coroutine cancels the OkHttp call too.
                continuation.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        continuation.resumeWithException(e)
                    }

                    override fun onResponse(call: Call, response: Response) {
                        response.use {
                            // A response served from cache without touching the network has no
                            // networkResponse; it reads as null unless the caller allowed cache. A
                            // non-2xx status becomes an IOException, and use closes the response
                            // either way.
                            if (it.networkResponse == null && !allowCache) continuation.resume(null)
                            else if (it.isSuccessful) continuation.resume(it.body?.string())
                            else continuation.resumeWithException(
                                IOException("Domain pool HTTP ${it.code}"),
                            )
                        }
                    }
                })
            }
        }

    private suspend fun isHealthy(domain: ClientDomainItem): Boolean {
        val parsed = parseBaseUrl(domain.baseUrl) ?: return false
        // A configured entry point is never treated as a healthy pool domain.
        if (parsed.toString().trimEnd('/') in businessOrigins) return false
        val healthUrl = parsed.newBuilder().encodedPath("/user/healthz").build()
        val health = attempt {
            val json = execute(Request.Builder().url(healthUrl).build()) ?: return@attempt null
            JSONObject(json).run {
                // Healthy only when the JSON reports service "user" with status "ok". Errors,
                // timeouts and other bodies all count as unhealthy.
                optString("service") == "user" && optString("status") == "ok"
            }
        }
        return health == true
    }

    private fun parseAvailable(
        json: String,
        baseUrl: String,
        minRevision: Long,
        expectedType: String,
    ): ClientDomainsResponse {
        val root = JSONObject(json)
        // The answer must echo this client's product and province, or it is rejected.
        require(root.getString("product_code") == config.productCode)
        require(root.getString("province_code") == config.provinceCode)
        val sourceRevision = root.getLong("revision")
        // The minimum revision applies only when a province is set; a negative revision is always
        // rejected.
        require(
            sourceRevision >= 0L && (
                config.provinceCode.isEmpty() || sourceRevision >= minRevision
                ),
        )
        val domainArray = root.getJSONArray("domains")
        require(domainArray.length() <= 3)
        // One bad entry fails a require and, through attempt, discards the whole answer. Each
        // entry's position becomes its priority, and the raw URL is kept next to the canonical
        // one.
        val domains = (0 until domainArray.length()).map { index ->
            val item = domainArray.getJSONObject(index)
            val url = item.getString("base_url")
            val type = item.getString("type")
            require(type in setOf("api", "resource") && parseBaseUrl(url) != null)
            if (expectedType == "resource") {
                require(type == "resource") { "Unexpected resource domain type" }
            }
            val canonical = parseBaseUrl(url)!!.toString().trimEnd('/')
            require(canonical !in businessOrigins && canonical != baseUrl) {
                "Pool entry is not a business origin"
            }
            ClientDomainItem(type, canonical, item.optString("health_check_path"), index, url)
        }
        return ClientDomainsResponse(
            sourceRevision, root.getLong("server_time"), domains,
            nowMs() / 1_000L + config.cacheTtlSeconds, baseUrl, 0L, null,
        )
    }

    // Cancellation and PoolException propagate to the caller; a time-out and any other exception
    // from the block, including failed require checks, JSON errors and HTTP errors, becomes null so
    // callers can move on to the next source.
    private suspend fun <T> attempt(timeoutMs: Long = 2_000L, block: suspend () -> T?): T? = try {
        withTimeout(timeoutMs) { block() }
    } catch (_: TimeoutCancellationException) {
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: PoolException) {
        throw e
    } catch (_: Exception) {
        null
    }

    // A base URL is an origin only: the path must be "/" and there must be no query.
    private fun parseBaseUrl(raw: String): HttpUrl? = parseOriginUrl(raw)
        ?.takeIf { it.encodedPath == "/" && it.query == null }

    // Requires https when requireHttps is set, and rejects any user name, password or fragment.
    private fun parseOriginUrl(raw: String): HttpUrl? = raw.toHttpUrlOrNull()
        ?.takeIf { (!requireHttps || it.isHttps) && it.username.isEmpty() && it.password.isEmpty() && it.fragment == null }

}
