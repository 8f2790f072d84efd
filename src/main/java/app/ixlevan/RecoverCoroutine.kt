/*
 * Runs one recovery attempt for the current epoch, serialised by router.mutex. It gives up unless
 * pooling is enabled, the last error and the probe belong to the current epoch, and the probe's
 * host matches the current route. It then marks the host failed for 60 s and runs RecoverStep
 * under runForEpoch, refreshing retryAt afterwards while the epoch is unchanged.
 */
package app.ixlevan

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import app.chat.Endpoint

class RecoverCoroutine(
        private val router: DomainRouter,
        private val probe: Endpoint,
        private val deadline: Deadline,
    ) {
        suspend fun run(scope: CoroutineScope): Boolean {
            return router.mutex.withLock {
                val epochNow = router.epoch.get()
                // An error or probe from an older epoch must not trigger recovery.
                if (!router.poolEnabled() || router.lastErrorEpoch != epochNow || probe.epoch != epochNow) return false
                val current = router.currentRouteValue()
                if (current.baseUrl.isBlank()) return false
                val acceptedHost: String
                if (probe.mode() == current.mode()) {
                    if (probe.host() != current.host()) return false
                    acceptedHost = probe.host()
                } else if (probe.host() == current.host()) {
                    return false
                } else {
                    // Both mode and host differ: the route has already changed.
                    return true
                }
                // The first attempt in a new epoch clears throttle and failed-host state left from
                // earlier epochs.
                if (router.lastPoolFetch != epochNow) {
                    router.lastPoolFetch = epochNow
                    router.retryAt = null
                    router.failedHosts.clear()
                }
                val nowMs = router.nowMs()
                val retryAt = router.retryAt
                // Throttle: skip while fewer than 5 s have passed since retryAt.
                if (retryAt != null && nowMs - retryAt < 5_000L) return false
                // Expired failures are dropped first; with nowMs 1000, an entry valued 1000 is
                // removed and one valued 1001 stays.
                router.failedHosts.entries.removeAll Label@{
                    val expiredEntry = it
                    return@Label expiredEntry.value <= nowMs
                }
                // Marks the probed host as failed until 60 s from now.
                router.failedHosts[acceptedHost] = nowMs + 60_000L
                try {
                    router.runForEpoch(epochNow) { RecoverStep(router, epochNow, deadline).run() }
                } catch (e: CancellationException) {
                    scope.ensureActive()
                    // Cancellation is only passed on while the epoch is unchanged and not suppressed.
                    if (!router.suppressCancellation && epochNow == router.epoch.get()) throw e
                    false
                } finally {
                    // Running in finally stamps retryAt even after failure or cancellation, so a
                    // call within the next 5 s is skipped.
                    synchronized(router.lock) {
                        if (epochNow == router.epoch.get()) {
                            router.retryAt = router.nowMs()
                        }
                    }
                }
            }
        }
    }
