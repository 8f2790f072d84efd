/*
 * Runs the router's deadline-bound recovery with a fixed attempt time and deadline.
 */
package app.ixlevan

class RecoverStep(
        private val router: DomainRouter,
        private val attemptTime: Long,
        private val deadline: Deadline,
    ) {
        suspend fun run(): Boolean = router.recoverWithDeadline(attemptTime, deadline)
    }
