/*
 * Picks one resource domain from candidates, asking the client when present and otherwise the
 * router's resourceProbe.
 */
package app.ixlevan

class LocalResourceFetch(
        private val client: IxleVanClient?,
        private val candidates: List<String>,
        private val router: DomainRouter,
    ) {
        suspend fun run(): String? =
            if (client != null) {
                client.pickReachable(candidates)
            } else {
                router.resourceProbe.selectDomain(candidates)
            }
    }
