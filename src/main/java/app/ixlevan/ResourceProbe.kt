package app.ixlevan

import java.io.IOException
import kotlinx.coroutines.withTimeoutOrNull

internal class ResourceProbe(
        private val deadline: Deadline,
        private val label: DomainRouter.Resolution,
        private val client: IxleVanClient?,
        private val router: DomainRouter,
        private val candidates: List<String>,
    ) {
        suspend fun run(): DomainRouter.Resolution {
            val str =
                withTimeoutOrNull(minOf(2000L, deadline.remainingMillis())) {
                    LocalResourceFetch(client, candidates, router).run()
                }
            if (str != null) return label.copy(resourceBaseUrl = str)
            // Without a client there is no remote fetch, so the label is returned unchanged.
            if (client == null) return label
            val l = deadline.remainingMillis()
            val fetchResource =
                try {
                    // Reserve a third of the remaining time, at most 2 s, for pickReachable: 9000
                    // ms gives a 7000 ms cap, 3000 ms gives 2000 ms.
                    client.fetchResource(
                        deadline.capped(l - minOf(2000L, l / 3)),
                        router.store.loadPoolEndpoints() ?: PoolEndpointState(),
                    )
                } catch (e: IOException) {
                    // A failed fetch is treated as no result, so the label comes back unchanged.
                    null
                }
            val resourceDomains =
                fetchResource?.resourceDomains ?: return label
            val arrayList =
                ArrayList(
                    resourceDomains.map {
                        it.baseUrl
                    },
                )
            val str2 = client.pickReachable(arrayList)
            return label.copy(
                resourceBaseUrl = str2,
                resourcePoolEndpointUpdate = fetchResource.poolEndpointUpdate,
            )
        }
    }
