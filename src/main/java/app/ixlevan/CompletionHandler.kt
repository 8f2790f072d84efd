/*
 * Settles the deferred when a job finishes, with the job's failure or with null on success, then
 * detaches that job from the router.
 */
package app.ixlevan

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

class CompletionHandler(
        private val deferred: CompletableDeferred<ClientDomainsResponse?>,
        private val router: DomainRouter,
        private val entry: Job,
    ) : (Throwable?) -> Unit {
        override fun invoke(e: Throwable?) {
            if (e != null) {
                deferred.completeExceptionally(e)
            } else {
                deferred.complete(null)
            }
            // The identity check under router.lock leaves poolJob alone when it already refers to
            // a different job.
            synchronized(router.lock) {
                if (router.poolJob === entry) router.poolJob = null
            }
        }
    }
