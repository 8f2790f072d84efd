/*
 * Keeps the active API route for the app and resolves it on demand. In fixed mode it is built once
 * from fixedBaseUrl; in pool mode a domain pool is read from the store or fetched through
 * IxleVanClient, verified and then published. ensureResolved runs one resolution round at a time
 * under mutex. recoverApiDomain and reportFailure handle a route that stops working, and each
 * published route starts a background resource-domain probe. The shared state is the epoch and the
 * generation, and route, job and store writes happen under lock. cancelJobs and close raise the
 * epoch, so any round or background job tagged with an older epoch is rejected before it can
 * write.
 */
package app.ixlevan

import android.content.Context
import app.chat.Endpoint
import app.logging.Logger
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONException

/**
 * Android control surface for domain discovery.
 *
 * Pool fetching and verification are delegated to [IxleVanClient]; without a
 * pool client the router stays on [fixedBaseUrl].
 */
class DomainRouter(
    internal val store: IxleVanStorage,
    private val fixedBaseUrl: String,
    private val onInvalidated: (() -> Unit)? = null,
    internal val onBaseUrlChanged: ((String) -> Unit)? = null,
    internal val resourceProbe: ResourceDomainProbe = ResourceDomainProbe(OkHttpClient()),
    internal val nowMs: () -> Long = { System.currentTimeMillis() },
    private val nanoTime: () -> Long = { System.nanoTime() },
    private val canRecover: () -> Boolean = { true },
    private val externalScope: CoroutineScope? = null,
    internal val poolClient: IxleVanClient? = null,
    private val fixedApiBase:String? = null,
    private val secureTransport:Boolean = false
) {
    // Builds the store from the application context. A pool client exists only when poolConfig is
    // non-null, so passing null puts the router in fixed-URL mode.
    constructor(
        context: Context,
        fixedBaseUrl: String,
        onInvalidated: (() -> Unit)?,
        onBaseUrlChanged: ((String) -> Unit)?,
        canRecover: () -> Boolean,
        externalScope: CoroutineScope?,
        poolConfig: IxleVanConfig?,
        fixedApiBase: String?,
        secureTransport: Boolean
    ) : this(
        store = ClientConfigStore(
            context.applicationContext,
            poolConfig?.storageName ?: "debug-fixed"
        ),
        fixedBaseUrl = fixedBaseUrl,
        onInvalidated = onInvalidated,
        onBaseUrlChanged = onBaseUrlChanged,
        canRecover = canRecover,
        externalScope = externalScope,
        poolClient = poolConfig?.let { IxleVanClient(it) },
        fixedApiBase = fixedApiBase,
        secureTransport = secureTransport
    )

    // mutex allows one resolution round at a time in ensureResolved and is held across suspension.
    // lock is a plain monitor used only inside synchronized blocks, so it is never held across a
    // suspension point.
    internal val mutex = Mutex()
    internal val lock = Any()
    // Background verification and probe jobs launch here, not in the caller's coroutine, so they
    // can finish after the caller returns.
    private val scope = externalScope ?: CoroutineScope(Dispatchers.IO)

    // epoch is raised only by cancelJobs. Work started under an older value fails checkEpochValue,
    // and resolvedEpoch of -1 means nothing is published yet, which keeps ensureResolved looping.
    internal val epoch = AtomicLong(0)
    @Volatile private var resolvedEpoch = -1L
    @Volatile internal var currentRoute = Endpoint(
        baseUrl = fixedBaseUrl.takeIf { poolClient == null }?.let {
            resolveApiDomain(it)?.toString()?.trimEnd('/') ?: error("Invalid fixed API domain")
        } ?: ""
    )

    // The fetch epoch a recovery last started in, its throttle and the hosts it marked failed.
    internal var lastPoolFetch = -1L
    internal var retryAt: Long? = null
    internal var suppressCancellation = false
    // Raised each time currentRoute is replaced. Background jobs compare it with the generation
    // they started for, so they skip writes once the route has moved on.
    private var generation = 0L
    // Maps a failing origin to its expiry time in nowMs milliseconds. Expired entries are purged
    // only when the next recovery starts.
    internal val failedHosts = mutableMapOf<String, Long>()

    // Read by baseUrl and resolveUrl and changed only by activateResolution. Failure and reset
    // paths empty currentRoute but leave this value as it was.
    @Volatile
    private var currentBaseUrl = fixedApiBase?: "https://api.default-route.example"

    val currentRouteUrl: String get() = currentRoute.baseUrl
    val currentRouteCopy: Endpoint get() = currentRoute

    val baseUrl: String get() = currentBaseUrl

    companion object {
    }

    // This is replay state for ensureResolved; lastFailureAt is in nanoTime units. The three jobs
    // are the running round, the background verifier of the published route and the resource
    // probe, and cancelJobs cancels all three.
    private var lastError: IOException? = null
    internal var lastErrorEpoch = -1L
    private var lastFailureAt = 0L
    private var resolveJob: Job? = null
    internal var poolJob: Job? = null
    private var probeJob: Job? = null

    // With a pool client, the client's own origin check decides. Otherwise the value is normalized
    // and accepted only as a bare https origin: no user or password, path "/", and no query or
    // fragment. A value whose normalized form keeps a path such as "/v1" gives null.
    private fun resolveApiDomain(value: String): HttpUrl? {
        val client = poolClient
        if (client != null) return client.parseAllowedOrigin(value)
        val url = ClientDomainItem.INSTANCE.normalizeBaseUrl(value).toHttpUrlOrNull() ?: return null
        if (!url.isHttps || url.username.isNotEmpty() || url.password.isNotEmpty() ||
            url.encodedPath != "/" || url.query != null || url.fragment != null
        ) {
            return null
        }
        return url
    }

    // Each pass takes the mutex and checks the epoch again, because another caller may have
    // finished the round while this one waited. It then runs resolvePool inside inRound. The loop
    // ends only when the published epoch equals the current one, so an epoch raised during a round
    // triggers another pass.
    suspend fun ensureResolved() {
        withContext(Dispatchers.IO) {
            while (resolvedEpoch != epoch.get()) {
                mutex.withLock {
                    val roundEpoch = epoch.get()
                    if (resolvedEpoch == roundEpoch) return@withLock
                    // A failure in this epoch is replayed for five seconds instead of retrying.
                    if (lastErrorEpoch == roundEpoch && nanoTime() - lastFailureAt < 5_000_000_000L) {
                        lastError?.let { throw it }
                    }
                    try {
                        inRound(roundEpoch) {
                            resolvePool(roundEpoch)
                        }
                    } catch (error: CancellationException) {
                        // If the caller itself was cancelled this rethrows. A cancellation caused
                        // only by a newer epoch is swallowed, and the loop retries under the new
                        // epoch. A closed router, or a cancel within the same epoch, still
                        // propagates.
                        currentCoroutineContext().ensureActive()
                        if (closed || roundEpoch == epoch.get()) throw error
                    } catch (error: IOException) {
                        // Only a failure from the current epoch is recorded. It empties the route
                        // under a new generation so stale background jobs stop writing, then
                        // rethrows. A failure from an older epoch is dropped and the loop retries.
                        synchronized(lock) {
                            if (roundEpoch == epoch.get()) {
                                generation++; currentRoute = Endpoint("", generation, roundEpoch)
                                lastError = error; lastErrorEpoch = roundEpoch
                                lastFailureAt = nanoTime(); throw error
                            }
                        }
                    }
                }
            }
        }
    }

    // Called only on pool paths, so the client is present. Stored pool endpoints are used if any
    // exist, otherwise defaults, and the default budget is 8000 ms.
    private suspend fun fetchPool(
        callerDeadline: Deadline = Deadline(8000L)
    ): ClientDomainsResponse? {
        val client = poolClient!!
        val endpoints = store.loadPoolEndpoints() ?: PoolEndpointState()
        return client.fetchApi(callerDeadline.remainingMillis(), callerDeadline, endpoints)
    }

    fun poolEnabled(): Boolean = poolClient != null

    fun currentRouteValue(): Endpoint = currentRoute

    fun resolveHostUrl(value: String): HttpUrl? = resolveApiDomain(value)

    val apiDomain: String get() = fixedBaseUrl

    // These public wrappers run the private round, recovery, refresh and publish flows for a
    // caller-supplied epoch, and they apply the same epoch checks as the internal callers.
    suspend fun <T> runForEpoch(roundEpoch: Long, block: suspend () -> T): T = inRound(roundEpoch, block)

    suspend fun recoverWithDeadline(roundEpoch: Long, deadline: Deadline): Boolean = recoverPool(roundEpoch, deadline)

    /** Fetches the pool again for this round. */
    suspend fun refreshPool(roundEpoch: Long) = resolvePool(roundEpoch)

    internal fun applyRouteUpdate(points: Resolution, roundEpoch: Long) = activateResolution(points, roundEpoch)

    // coroutineScope supplies a Job for this round. It is registered as resolveJob after the epoch
    // check, so cancelJobs can cancel it. The finally clears the field only if a newer round has
    // not already replaced it.
    private suspend fun <T> inRound(
        roundEpoch: Long,
        block: suspend () -> T
    ): T = coroutineScope {
        val job = coroutineContext[Job]!!
        synchronized(lock) { checkEpochValue(roundEpoch); resolveJob = job }
        try { block() }
        finally { synchronized(lock) { if (resolveJob === job) resolveJob = null } }
    }

    // The epoch is raised inside the lock before the jobs are cancelled. Any later check under the
    // lock therefore sees the old epoch as stale, even if a job ignores its cancellation for a
    // while.
    private fun cancelJobs() {
        synchronized(lock) {
            epoch.incrementAndGet()
            resolveJob?.cancel(); resolveJob = null
            poolJob?.cancel(); poolJob = null
            probeJob?.cancel(); probeJob = null
        }
    }

    // ── Pool flow ──

    @Volatile
    private var closed = false

    // After closed is set, checkEpochValue rejects every epoch, so no later round or job can
    // publish. Calling cancelJobs here re-enters the lock, which JVM monitors allow.
    fun close() = synchronized(lock) {
        closed = true
        cancelJobs(); poolClient?.close()
    }

    // This throws CancellationException rather than IOException, so ensureResolved handles a stale
    // or closed round on its cancellation path.
    private fun checkEpochValue(roundEpoch: Long) {
        if (closed || roundEpoch != epoch.get()) {
            throw CancellationException("Domain discovery invalidated")
        }
    }

    // This overload stores only the pool-endpoint update carried by a fetched response, and only
    // while the epoch is current.
    private fun applyRouteUpdate(
        result: ClientDomainsResponse,
        roundEpoch: Long
    ) {
        synchronized(lock) {
            checkEpochValue(roundEpoch)
            result.poolEndpointUpdate?.let(::storeEndpointUpdate)
        }
    }

    // The newest snapshot wins: with version 5 stored, an incoming 4 is dropped and an incoming 5
    // overwrites. When nothing is stored, the current version counts as 0.
    private fun storeEndpointUpdate(update: PoolEndpointState) {
        val incomingVersion = update.snapshotVersion
        val currentVersion = store.loadPoolEndpoints()?.snapshotVersion ?: 0L
        if (incomingVersion < currentVersion) return
        store.savePoolEndpoints(update)
    }

    // verify reports an early resolution through its callback, which completes verified and lets
    // the route publish. It then keeps going and returns a final result. The background job waits
    // for publishGate and saves that final result only if the published generation is still
    // current and it holds more than one API domain.
    private suspend fun verifyAndPublish(
        response: ClientDomainsResponse,
        roundEpoch: Long,
        requireRecoverAtPublish: Boolean
    ): Boolean {
        val verified = CompletableDeferred<ClientDomainsResponse?>()
        val publishGate = CompletableDeferred<Long>()
        // The job starts lazily so the completion handler below is in place before it can finish.
        val updateJob = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            try {
                val client = poolClient!!
                val resultValue = client.verify(response) { resolution ->
                    verified.complete(resolution)
                } ?: return@launch
                // This suspends until the caller publishes. If the caller never publishes, the
                // finally block cancels the job here.
                val publishedGeneration = publishGate.await()
                currentCoroutineContext().ensureActive()
                synchronized(lock) {
                    checkEpochValue(roundEpoch)
                    if (currentRoute.generation == publishedGeneration &&
                        resultValue.apiDomains.size > 1
                    ) {
                        store.saveResponse(resultValue, currentRoute.baseUrl)
                    }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // This returns false when the callback already delivered a resolution. The error
                // then comes after publishing and is only logged.
                if (!verified.completeExceptionally(error)) {
                    Logger.warn("DomainRouter", "background API verification failed")
                }
            }
        }
        // If the job ends without the callback firing, cancelling verified makes the await below
        // throw instead of hanging.
        updateJob.invokeOnCompletion { verified.cancel() }
        updateJob.start()
        try {
            val resolution = verified.await() ?: return false
            // The first API domain of the verified resolution becomes the route, with its trailing
            // slash removed.
            val routeHost = resolveApiDomain(resolution.apiDomains.first().baseUrl)!!
            val base = routeHost.toString().trimEnd('/')
            val points = Resolution(base, resolution)
            currentCoroutineContext().ensureActive()
            synchronized(lock) {
                // On the recovery path, recovery permission is checked again under the lock, right
                // before the route changes.
                if (requireRecoverAtPublish && !canRecover()) return false
                activateResolution(points, roundEpoch)
                // This is set after activateResolution, because that call cancels the previous
                // poolJob and would otherwise cancel this job.
                poolJob = updateJob
                // The background job compares this generation with currentRoute to learn whether a
                // later route replaced this one.
                publishGate.complete(currentRoute.generation)
            }
            return true
        } finally {
            // If publishing did not happen, whether through false, an exception or cancellation,
            // the verifier is cancelled so it cannot save anything.
            if (!publishGate.isCompleted) updateJob.cancel()
        }
    }

    // Holds the route base and the response it came from. The resource fields are filled only by
    // the resource probe.
    internal data class Resolution(
        val baseUrl: String,
        val source: ClientDomainsResponse?,
        val resourceBaseUrl: String? = null,
        val resourcePoolEndpointUpdate: PoolEndpointState? = null
    )

    // Callers in this class hold lock. The response is saved without its endpoint update, which is
    // stored separately by storeEndpointUpdate. Clearing lastError makes the ensureResolved replay
    // a no-op, and setting resolvedEpoch ends its loop.
    private fun activateResolution(
        points: Resolution,
        roundEpoch: Long
    ) {
        checkEpochValue(roundEpoch)
        poolJob?.cancel(); poolJob = null
        generation++
        val route = Endpoint(points.baseUrl, generation, roundEpoch)
        currentRoute = route
        currentBaseUrl = points.baseUrl
        val source = points.source
        if (poolClient != null && source != null) {
            store.saveResponse(source.with(poolEndpointUpdate = null), points.baseUrl)
        } else store.setActiveBaseUrl(points.baseUrl)
        lastError = null
        resolvedEpoch = roundEpoch
        Logger.debug("DomainRouter", "active api base=${points.baseUrl}")
        /**
         * The probe receives the new generation so it can drop its result if the route changes
         * before it finishes.
         */
        startProbe(points, roundEpoch, route.generation)
    }

    // Any earlier probe is cancelled, and the new job is stored in probeJob before start so
    // cancelJobs can always reach it. IO or JSON failures are logged and leave the stored resource
    // route unchanged.
    private fun startProbe(
        points: Resolution,
        roundEpoch: Long,
        routeGeneration: Long
    ) {
        // A fixed API base, or a route without a pool, has no resource probe.
        if (fixedApiBase != null || poolClient == null) return
        probeJob?.cancel()
        val job = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            val probed = try {
                val client = requireNotNull(poolClient)
                withResourceProbe(points, client)
            } catch (error: CancellationException) { throw error }
            catch (error: IOException) {
                Logger.warn("DomainRouter", "resource domain probe failed", error)
                return@launch
            } catch (error: JSONException) {
                Logger.warn("DomainRouter", "resource domain probe failed", error)
                return@launch
            }
            currentCoroutineContext().ensureActive()
            synchronized(lock) {
                // The result is applied only for the same epoch and route generation.
                // onBaseUrlChanged then runs while the lock is still held.
                if (roundEpoch != epoch.get() || routeGeneration != currentRoute.generation) return@launch
                probed.resourceBaseUrl?.let(store::setActiveResourceBaseUrl)
                probed.resourcePoolEndpointUpdate?.let(::storeEndpointUpdate)
                onBaseUrlChanged?.invoke(baseUrl)
            }
        }
        probeJob = job
        job.start()
    }

    // This returns false at once without a pool, with a non-positive wait, or when recovery is not
    // allowed. The wait is capped, so 20000 ms becomes 8000 ms, and a timeout also gives false.
    suspend fun recoverApiDomain(
        observedRoute: Endpoint,
        maxWaitMs: Long
    ): Boolean = withContext(Dispatchers.IO) {
        if (poolClient == null || maxWaitMs <= 0 || !canRecover()) return@withContext false
        val deadline = Deadline(maxWaitMs.coerceAtMost(8000L))
        withTimeoutOrNull(deadline.remainingMillis()) {
            recoverCoroutine(observedRoute, deadline)
        } ?: false
    }

    // If the route generation differs from the observed one, another round already replaced the
    // failing route, so the result is true without new work.
    private suspend fun recoverCoroutine(
        observedRoute: Endpoint,
        deadline: Deadline
    ): Boolean {
        val roundEpoch = epoch.get()
        if (!canRecover()) return false
        synchronized(lock) {
            checkEpochValue(roundEpoch)
            if (currentRoute.generation != observedRoute.generation) return true
            // The failing host is left out of the recovery for a minute.
            val now = nowMs()
            // For example, with now=1000 the origin is excluded until 61000, and the next recovery
            // at or after 61000 removes it.
            failedHosts.entries.removeAll { it.value <= now }
            failedHosts[observedRoute.origin] = now + 60_000L
        }
        return recoverPool(roundEpoch, deadline)
    }

    // A report counts only for an open router, the current epoch, an external scope to run in and
    // a stored response; the pool client does the rest.
    fun reportFailure(
        endpoint: Endpoint,
        error: IOException,
        elapsedMs: Long
    ) {
        if (closed || endpoint.epoch != epoch.get() || !canRecover()) return
        val reportingScope = externalScope ?: return
        val response = store.loadDomainsResponse() ?: return
        poolClient?.reportFailure(reportingScope, response, endpoint, error, elapsedMs)
    }

    // First this tries the verified cached pool with failed hosts filtered out, with selectHealthy
    // limited to min(2000, remaining/4) ms, for example 2000 of 8000 or 1000 of 4000. If that
    // gives nothing, it fetches again.
    private suspend fun recoverPool(
        roundEpoch: Long,
        maintenanceDeadline: Deadline
    ): Boolean {
        val client = poolClient!!
        val cached = store.loadDomainsResponse()
        fun filterHealthy(domains: List<ClientDomainItem>): List<ClientDomainItem> =
            domains.filter { resolveApiDomain(it.baseUrl)?.toString()?.trimEnd('/')?.let(failedHosts::containsKey) != true }

        val healthyCacheResponse = cached?.takeIf { it.verifiedAt > 0L }
            ?.with(domains = filterHealthy(cached.domains))
        val plausibleApiDomain = healthyCacheResponse?.let { response ->
            withTimeoutOrNull(
                minOf(2000L, maintenanceDeadline.remainingMillis() / 4)
            ) {
                client.selectHealthy(response, store.getActiveBaseUrl().orEmpty())
            }
        }
        if (plausibleApiDomain != null && canRecover()) {
            val routeHost = resolveApiDomain(plausibleApiDomain.baseUrl)!!
            val base = routeHost.toString().trimEnd('/')
            // The stored response is the unfiltered cache with a new verifiedAt, so failed hosts
            // stay in storage and are excluded only by failedHosts.
            val selectedPools = cached!!.with(verifiedAt = nowMs())
            val points = Resolution(base, selectedPools)
            if (!canRecover()) return false
            synchronized(lock) {
                activateResolution(points, roundEpoch)
            }
            return true
        }
        val reserveMs = 2000L
        val total = maintenanceDeadline.remainingMillis()
        val revision = cached?.revision ?: 0L
        // min(2000, total/4) is reserved for verification: a total of 8000 leaves 6000 ms to
        // fetch, and 4000 leaves 3000.
        val fetchDeadline = maintenanceDeadline.capped(total - minOf(reserveMs, total / 4))
        val fetched = fetchPool(fetchDeadline) ?: return false
        if (!canRecover()) return false
        applyRouteUpdate(fetched, roundEpoch)
        // A pool with no API domains clears the active route and the resolved epoch, so the next
        // ensureResolved starts a full round.
        if (fetched.apiDomains.isEmpty()) {
            resetToPool(fetched, roundEpoch)
            return false
        }
        return verifyAndPublish(
            fetched.with(domains = filterHealthy(fetched.domains)),
            roundEpoch,
            requireRecoverAtPublish = true
        )
    }

    // The route becomes empty under a new generation so background jobs for the old route stop. A
    // resolvedEpoch of -1 makes ensureResolved run again even in the same epoch.
    private fun resetToPool(
        pools: ClientDomainsResponse,
        roundEpoch: Long
    ) {
        synchronized(lock) {
            checkEpochValue(roundEpoch)
            poolJob?.cancel(); poolJob = null
            store.saveDomainsResponse(pools.with(verifiedAt = nowMs(), poolEndpointUpdate = null))
            store.setActiveBaseUrl(null)
            generation++; currentRoute = Endpoint("", generation, roundEpoch)
            resolvedEpoch = -1L
        }
    }

    // A verified cache with a healthy pick is used without network work. Otherwise the pool is
    // fetched with the default 8 s budget. Each failure surfaces as an IOException, which
    // ensureResolved records and replays.
    private suspend fun resolvePool(roundEpoch: Long) {
        // Without a pool client the route is the fixed base URL.
        val client = poolClient ?: return FixedDomainResolveStep(this, roundEpoch).run()
        val cached = store.loadDomainsResponse()
        if (cached != null && cached.verifiedAt > 0) {
            val current = store.getActiveBaseUrl()
            val preferred = client.selectHealthy(cached, current.orEmpty())
            if (preferred != null) {
                val routeHost = resolveApiDomain(preferred.baseUrl)!!
                val base = routeHost.toString().trimEnd('/')
                val selectedPools = cached.with(verifiedAt = nowMs())
                synchronized(lock) {
                    activateResolution(Resolution(base, selectedPools), roundEpoch)
                }
                return
            }
        }
        val revision = cached?.revision ?: 0L
        val fetched = fetchPool()
            ?: throw IOException("Domain discovery failed: no usable pool response")
        applyRouteUpdate(fetched, roundEpoch)
        if (fetched.apiDomains.isEmpty()) {
            resetToPool(fetched, roundEpoch)
            throw IOException("Domain pool returned no business API domains")
        }
        if (!verifyAndPublish(fetched, roundEpoch, requireRecoverAtPublish = false)){
                throw IOException("Domain discovery failed: no healthy business API domain")
        }
    }

    // RouteRules does the rewrite against the current baseUrl, so results change as routes are
    // published.
    fun resolveUrl(raw:String): String = RouteRules.rewrite(raw, baseUrl, secureTransport)

    // The candidates are, in order, the response's resource domains, then the remembered resource
    // URL unless it is excluded or already in blockedHosts, then the blockedHosts list. On timeout
    // the input Resolution is returned unchanged and a warning is logged.
    private suspend fun withResourceProbe(
        points: Resolution,
        client: IxleVanClient,
        remainingMs:Long = 10000L
    ): Resolution {
        val deadline = Deadline(remainingMs)
        val rememberedResource =
            store.getActiveResourceBaseUrl()
                .takeUnless { it == "https://legacy-resources.example" || it in RouteRules.blockedHosts() }
        val candidates = buildList {
            addAll(points.source?.resourceDomains?.map { it.baseUrl } ?: emptyList())
            rememberedResource?.let(::add)
            addAll(RouteRules.blockedHosts())
        }
        val probed = withTimeoutOrNull(deadline.remainingMillis()) {
            ResourceProbe(deadline, points, client, this@DomainRouter, candidates).run()
        } ?: points
        if (probed.resourceBaseUrl == null) {
            Logger.warn("DomainRouter", "no healthy resource domain; retaining current resource route")
        }
        return probed
    }

    /** A copy of the response with other domains, verification time or endpoint update. */
    private fun ClientDomainsResponse.with(
        domains: List<ClientDomainItem> = this.domains,
        verifiedAt: Long = this.verifiedAt,
        poolEndpointUpdate: PoolEndpointState? = this.poolEndpointUpdate,
    ) = copy(revision, serverTime, domains, expiresAt, poolApiOrigin, verifiedAt, poolEndpointUpdate)
}
