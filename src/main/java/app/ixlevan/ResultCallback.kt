/*
 * Completes the deferred with the delivered response; CompletableDeferred ignores any later
 * completion.
 */
package app.ixlevan

import kotlinx.coroutines.CompletableDeferred

class ResultCallback(
        private val deferred: CompletableDeferred<ClientDomainsResponse?>,
    ) : (ClientDomainsResponse) -> Unit {
        override fun invoke(it: ClientDomainsResponse) {
            deferred.complete(it)
        }
    }
