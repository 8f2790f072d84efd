package app.ixlevan

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlin.math.min

/**
 * 域名池客户端。按本地 origin 快表 -> 自举入口 -> notice snapshot -> notice 下发
 * available-domains 的顺序获取下一跳。
 */
@Suppress(
    "LargeClass",
    "TooManyFunctions",
    "CyclomaticComplexMethod",
    "LongMethod",
)
class IxleVanClient(
    private val config: Config,
) {

    /**
     * 依次探测缓存 origin、自举入口和 snapshot 下发的 origin，返回第一个可用结果。
     * label 为 "api" 且只配置了备用 api 时，探测超时后改用 api 返回的结果。
     */
    private suspend fun fetchDomains(
        label: String,
        options: FetchOptions,
        hint: OriginHint,
        probeTimeoutMillis: Long,
    ): AvailableDomainsState? = coroutineScope {
        val waitForApi = label == "api" && config.apiEndpoint.isEmpty() && config.apiFallbacks.isNotEmpty()
        // With 9000 ms total, 2000 ms is kept back for the api and probing gets 7000 ms. With 3000
        // ms, a third (1000 ms) is kept back.
        val totalTimeout = options.timeoutMillis
        // 需要等待 api 时给它留出剩余时间
        val timeout = if (waitForApi) totalTimeout - min(2000L, totalTimeout / 3) else totalTimeout
        var apiRequest: Deferred<List<AvailableDomainsState>>? = null
        var lastError: DomainProbeException? = null

        val available = withTimeoutOrNull(timeout) {
            originVersion = max(originVersion, hint.version)
            origins = (origins + hint.origins)
                .mapNotNull { parseOrigin(it)?.toString()?.trimEnd('/') }
                .distinct()
                .take(8)
            knownOrigins = knownOrigins + origins

            val tried = LinkedHashSet<String>()
            val failed = LinkedHashSet<String>()

            // 探测单个 origin；成功后把它放到快表最前面
            suspend fun query(origin: String): AvailableDomainsState? {
                coroutineContext.ensureActive()
                val normalized = parseOrigin(origin)?.toString()?.trimEnd('/') ?: return null
                // Each normalized origin is probed at most once per call, across cache, bootstrap
                // and snapshot lists.
                if (!tried.add(normalized)) {
                    return null
                }
                val result = try {
                    probe(normalized, probeTimeoutMillis, label)
                } catch (e: DomainProbeException) {
                    lastError = e
                    null
                }
                if (result == null) {
                    failed.add(normalized)
                    return null
                }
                // The winning origin goes first, failed ones are dropped, and the list stays
                // capped at 8.
                origins = (listOf(normalized) + origins.filter { it !in failed })
                    .distinct()
                    .take(8)
                return result.copy(originHint = OriginHint(origins, originVersion))
            }

            for (origin in origins + config.bootstrapFallbacks) {
                query(origin)?.let { return@withTimeoutOrNull it }
            }

            if (waitForApi) {
                // Started on the outer scope so a timeout of the probing block does not cancel it.
                // It runs only after every cached and bootstrap origin has failed.
                apiRequest = this@coroutineScope.async { fetchFromApi(options) }
            }

            val snapshots = config.snapshotOrigins.map { source ->
                async { fetchSnapshot(source) }
            }
            try {
                for (snapshot in snapshots) {
                    val result = snapshot.await() ?: continue
                    coroutineContext.ensureActive()
                    // Snapshots are fetched in parallel but read in config order. One older than
                    // the known version is ignored.
                    if (result.version < originVersion) {
                        continue
                    }
                    originVersion = result.version
                    knownOrigins = knownOrigins + result.origins
                    for (origin in result.origins) {
                        query(origin)?.let { return@withTimeoutOrNull it }
                    }
                }
                null
            } finally {
                // Stops unread snapshot fetches on success, timeout or error.
                snapshots.forEach { it.cancel() }
            }
        }

        if (available != null) {
            apiRequest?.cancel()
            return@coroutineScope available
        }
        if (waitForApi) {
            // If the timeout fired before the request was started, the api is called here, outside
            // the probing timeout.
            val results = apiRequest?.await() ?: fetchFromApi(options)
            results
                .mapNotNull { state ->
                    state.origins
                        .filter { acceptedOrigin(it.host) != null }
                        .take(8)
                        .takeIf { it.isNotEmpty() }
                        ?.let { state.copy(origins = it) }
                }
                .maxByOrNull { it.version }
                ?.let { return@coroutineScope it }
        }
        // The last probe error surfaces only when every path came back empty.
        lastError?.let { throw it }
        null
    }
}
