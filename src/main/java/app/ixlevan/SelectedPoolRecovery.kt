/*
 * Asks the client to select a healthy item from the candidate, given the current base URL.
 */
package app.ixlevan

class SelectedPoolRecovery(
        private val client: IxleVanClient,
        private val candidate: ClientDomainsResponse,
        private val router: DomainRouter,
    ) {
        suspend fun run(): ClientDomainItem? =
            client.selectHealthy(candidate, router.currentRoute.baseUrl)
    }
