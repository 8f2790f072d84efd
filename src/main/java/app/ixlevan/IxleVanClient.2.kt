package app.ixlevan

import android.util.Log
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class IxleVanClient(
    private val config: IxleVanAndroidConfig,
    private val http: (Request) -> Response,
) {
    suspend fun fetchResourceCdnApiLists(urls: List<String>, query: DomainQuery): List<DomainFetchResult?> = coroutineScope {
        // Results keep the order of urls. A thrown error from any fetch cancels the others and
        // fails the whole call.
        urls.map { url -> async { fetchResourceCdnApi(url, query) } }.awaitAll()
    }

    suspend fun reportFailure(baseUrl: String, errorType: String, latencyMs: Long?): String? {
        val host = normalizeHost(baseUrl)
        if (host == null) return null
        val now = nowMs()
        // Drop dedupe entries that are a minute old or stamped in the future.
        reportedFailures.entries.removeAll { now < it.value || now - it.value >= 60_000L }
        // Only the first caller per host within a minute gets to send a report; a repeated or
        // concurrent call returns null without a request.
        if (reportedFailures.putIfAbsent(host, now) != null) return null
        return try {
            // A missing latency is sent as 0. The host is disabled only after the report request
            // returns.
            reportFailureRequest(host, errorType, latencyMs ?: 0)
            clientCache.disableHost(host)
            host
        } catch (e: Exception) {
            // Release the claim so a later call can retry this host.
            reportedFailures.remove(host)
            Log.d(TAG, "Report failure failed: ${e.message}")
            null
        }
    }

    private suspend fun reportFailureRequest(host: String, errorType: String, latencyMs: Long): String? {
        if (isClosed) return null
        val payload = JSONObject().put("product_code", config.productCode).put("province_code", config.provinceCode)
            .put("base_url", host).put("error_type", errorType).put("latency_ms", latencyMs.coerceAtLeast(0))
        val reportUrl = apiBase.resolve("/v1/domains/report")!!
        return executeRequest(Request.Builder().url(reportUrl).header("X-Api-Key", config.apiKey)
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build())
    }

    private suspend fun fetchResourceCdnApi(url: String, query: DomainQuery): DomainFetchResult? {
        return http(Request.Builder().url(url).get().build()).use { resp ->
            if (!resp.isSuccessful) null else resp.body?.use { parseResponse(JSONObject(it.string()).toString(), url) }
        }
    }

    // Puts the domain whose base URL matches the preferred one first.
    fun sortByPreferred(domains: List<DomainEntry>, preferredBaseUrl: String?): List<DomainEntry> =
        domains.sortedWith(compareBy { if (it.baseUrl.trimEnd('/') != preferredBaseUrl?.trimEnd('/')) 1 else 0 })

    suspend fun verify(result: DomainFetchResult, onFirstVerified: (DomainFetchResult) -> Unit): DomainFetchResult? = coroutineScope {
        val others = result.domains.filter { !it.type.equals("api", ignoreCase = true) }

        fun withVerified(verifiedDomains: List<DomainEntry>) =
            result.copy(domains = verifiedDomains + others, verifiedAt = nowMs())

        val probes = result.apiDomains.map { domain -> async { if (isHealthy(domain)) domain else null } }
        val verified = ArrayList<DomainEntry>()
        // Probes already run in parallel but are awaited in list order, so verified keeps
        // apiDomains order.
        for (probe in probes) {
            val domain = probe.await()
            if (domain != null) {
                verified.add(domain)
                // Publish as soon as the first domain passes, before the other probes finish.
                if (verified.size == 1) onFirstVerified(withVerified(listOf(domain)))
            }
        }
        // Null when no api domain passes. Non-api domains are appended unchecked.
        if (verified.isEmpty()) null else withVerified(verified)
    }
}
