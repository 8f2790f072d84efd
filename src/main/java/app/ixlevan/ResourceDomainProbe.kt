package app.ixlevan

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.resume

/**
 * Probes candidate resource domains and picks the first one that answers
 * the probe file request.
 */
class ResourceDomainProbe(
    baseClient: OkHttpClient,
    private val requireSecure: Boolean = true,
) {
    /**
     * Redirects and retries are off so each domain must answer by itself, and the one-second call
     * timeout bounds a single probe.
     */
    private val client: OkHttpClient =
        baseClient.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .callTimeout(1, TimeUnit.SECONDS)
            .build()

    /**
     * Returns true when [request] gets an HTTP 200 response, false when the call fails.
     */
    suspend fun checkReachable(request: Request): Boolean = suspendCancellableCoroutine { cont ->
        val call = client.newCall(request)
        // Cancelling the coroutine, including by either timeout, cancels the HTTP call.
        cont.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Resuming is skipped once the continuation is cancelled.
                if (!cont.isCancelled) cont.resume(false)
            }

            override fun onResponse(call: Call, response: Response) {
                val healthy = response.code == 200
                call.cancel()
                // The body is never read; closing releases the connection.
                response.close()
                if (!cont.isCancelled) cont.resume(healthy)
            }
        })
    }

    /**
     * Returns the first of at most 32 distinct [domains] that is a bare root URL
     * (HTTPS when [requireSecure] is set) and answers the probe, without its
     * trailing slash; null if none does within two seconds.
     */
    suspend fun selectDomain(domains: List<String>): String? {
        return withTimeoutOrNull(2_000) {
            // Duplicates are dropped before the cap, so up to 32 distinct entries are tried, one
            // after another.
            domains.distinct().take(32).forEach { entry ->
                val url = ClientDomainItem.INSTANCE.normalizeBaseUrl(entry).toHttpUrlOrNull() ?: return@forEach
                // Only a bare root passes: no credentials, path "/", and no query or fragment.
                if ((requireSecure && !url.isHttps) ||
                    url.encodedUsername.isNotEmpty() ||
                    url.encodedPassword.isNotEmpty() ||
                    url.encodedPath != "/" ||
                    url.query != null ||
                    url.fragment != null
                ) return@forEach

                val probe = Request.Builder()
                    .url(url.newBuilder().addPathSegments(DEFAULT_PROBE_PATH.removePrefix("/")).build())
                    .get()
                    .build()
                val healthy = try {
                    withTimeoutOrNull(1_000) { checkReachable(probe) } == true
                } catch (e: CancellationException) {
                    throw e
                } catch (_: IOException) {
                    false
                }
                if (healthy) return@withTimeoutOrNull url.toString().trimEnd('/')
            }
            null
        }
    }

    companion object {
        private const val DEFAULT_PROBE_PATH =
            "/admin-assets/2026-10-19/20261019_cc869633-0536-4a19-ad12-95170dcbdaae.txt"
    }
}
