package app.ixlevan

import kotlinx.coroutines.CompletableDeferred

class ResultCallback(
        private val deferred: CompletableDeferred<DomainFetchResult?>,
    ) : (DomainFetchResult) -> Unit {
        override fun invoke(it: DomainFetchResult) {
            // First completion wins; later calls to complete are ignored.
            deferred.complete(it)
        }
    }
