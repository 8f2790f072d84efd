/*
 * With a pool client present, reports the current base URL and refreshes the pool; otherwise
 * resolves apiDomain itself and applies it as the route, stamped with attemptTime.
 */
package app.ixlevan

import java.io.IOException

class FixedDomainResolveStep(
        private val router: DomainRouter,
        private val attemptTime: Long,
    ) {
        suspend fun run() {
            if (router.poolClient != null) {
                router.onBaseUrlChanged?.invoke(router.baseUrl)
                router.refreshPool(attemptTime)
                return
            }
            // An unresolvable domain fails with IOException instead of leaving the route as it
            // was.
            val url = router.resolveHostUrl(router.apiDomain) ?: throw IOException("Invalid fixed API domain")
            val newResolution =
                DomainRouter.Resolution(
                    url.toString().trimEnd('/'),
                    null,
                )
            synchronized(router.lock) {
                router.applyRouteUpdate(newResolution, attemptTime)
            }
        }
    }
