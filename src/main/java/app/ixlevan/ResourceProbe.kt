/*
 * Fills in the resource side of a resolution. A local pick from candidates is tried first, within
 * at most 2 s or the remaining deadline. Only when that yields nothing and a client exists is the
 * resource list fetched remotely and a reachable domain chosen from it. An IOException or a
 * missing domain list returns the input resolution unchanged.
 */
package app.ixlevan

import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull

internal class ResourceProbe(
        private val deadline: Deadline,
        private val resolution: DomainRouter.Resolution,
        private val client: IxleVanClient?,
        private val router: DomainRouter,
        private val candidates: List<String>,
    ) {
        suspend fun run(): DomainRouter.Resolution {
            val localBaseUrl =
                withTimeoutOrNull(minOf(2000L, deadline.remainingMillis())) {
                    LocalResourceFetch(client, candidates, router).run()
                }
            if (localBaseUrl != null) return resolution.copy(resourceBaseUrl = localBaseUrl)
            // Without a client there is no remote fetch, so the resolution is returned unchanged.
            if (client == null) return resolution
            val remaining = deadline.remainingMillis()
            // The fetch leaves up to 2 s of the deadline unused: with 9000 ms left it gets 7000,
            // and with 3000 ms left it gets 2000.
            val fetchResource =
                try {
                    client.fetchResource(
                        deadline.capped(remaining - minOf(2000L, remaining / 3)),
                        router.store.loadPoolEndpoints() ?: PoolEndpointState(),
                    )
                } catch (e: IOException) {
                    // A failed fetch is treated as no result, so the resolution comes back unchanged.
                    null
                }
            val resourceDomains =
                fetchResource?.resourceDomains ?: return resolution
            val reachable = client.pickReachable(resourceDomains.map { it.baseUrl })
            return resolution.copy(
                resourceBaseUrl = reachable,
                resourcePoolEndpointUpdate = fetchResource.poolEndpointUpdate,
            )
        }
    }
