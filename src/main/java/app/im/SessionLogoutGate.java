/*
 * Coordinates logout in two parts. requestOutcome does the cheap part on the caller's thread and
 * the slow part on executor. It first checks cachedOutcome; otherwise it queues probeAndDispatch,
 * which checks the cache again, calls logout and isStillLoggedIn, builds a ShutdownResult and
 * posts it to callbackExecutor. cachedOutcome is the only shared mutable state. It is volatile and
 * written before the executor is shut down, so later requests find it on the fast path. Every
 * outcome is handed to callbackExecutor.execute rather than invoked directly.
 */
package app.im;

/**
 * Runs a logout call plus a logged-in check on the executor and delivers the resulting
 * ShutdownResult on callbackExecutor. Once a terminal outcome is seen, it is cached and replayed to
 * later callers without calling logout again.
 */
public final class SessionLogoutGate {
    /**
     * Companion holder with no members.
     */
    public static final Companion Companion = new Companion(null);
    public final kotlin.jvm.functions.Function0<Integer> logout;
    public final kotlin.jvm.functions.Function0<Boolean> isStillLoggedIn;
    public final java.util.concurrent.ExecutorService executor;
    public final java.util.concurrent.Executor callbackExecutor;

    /**
     * Set only for terminal outcomes and never cleared in this class, so once set it answers every
     * later request.
     */
    public volatile app.im.ImManager.ShutdownResult cachedOutcome;

    public SessionLogoutGate(kotlin.jvm.functions.Function0<Integer> logout, kotlin.jvm.functions.Function0<Boolean> isStillLoggedIn, java.util.concurrent.ExecutorService executor, java.util.concurrent.Executor callbackExecutor) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(logout, "logout");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(isStillLoggedIn, "isStillLoggedIn");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(executor, "executor");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callbackExecutor, "callbackExecutor");
        this.logout = logout;
        this.isStillLoggedIn = isStillLoggedIn;
        this.executor = executor;
        this.callbackExecutor = callbackExecutor;
    }

    /**
     * Runs on callbackExecutor and hands a cached outcome from requestOutcome's fast path to the
     * callback.
     */
    public static final void deliverCachedOutcome(kotlin.jvm.functions.Function1 callback, app.im.ImManager.ShutdownResult outcome) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "$callback");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(outcome, "$it");
        callback.invoke(outcome);
    }

    /**
     * Body of the queued probe. It re-reads the cache because another probe may have stored a
     * terminal outcome while this one waited in the queue. Probes that start before such an
     * outcome is stored each call logout.
     */
    public static final void probeAndDispatch(final app.im.SessionLogoutGate gate, final kotlin.jvm.functions.Function1 callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(gate, "$this_runCatching");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "$callback");
        final app.im.ImManager.ShutdownResult cached = gate.cachedOutcome;
        if (cached != null) {
            gate.callbackExecutor.execute(new java.lang.Runnable() {
                public final void run() {
                    app.im.SessionLogoutGate.deliverCachedOutcomeFromProbe(callback, cached);
                }
            });
            return;
        }
        // A failing logout call counts as result code -1.
        java.lang.Integer logoutResult;
        try {
            // logout runs on the executor thread, never on the caller of requestOutcome.
            logoutResult = gate.logout.invoke();
        } catch (java.lang.Throwable th) {
            logoutResult = -1;
        }
        int logoutCode = logoutResult.intValue();
        // A failing check is treated as still logged in.
        java.lang.Boolean loggedInResult;
        try {
            loggedInResult = gate.isStillLoggedIn.invoke();
        } catch (java.lang.Throwable th) {
            loggedInResult = java.lang.Boolean.TRUE;
        }
        boolean stillLoggedIn = loggedInResult.booleanValue();
        // The first flag is true only when logout returned 0 and the check reports logged out. For
        // example, code 0 with a still-logged-in check gives false.
        final app.im.ImManager.ShutdownResult outcome = new app.im.ImManager.ShutdownResult(logoutCode == 0 && !stillLoggedIn, logoutCode, stillLoggedIn);
        if (outcome.isTerminal()) {
            // The cache is written before the callback is posted and before shutdown, so any
            // request after this point sees it.
            gate.cachedOutcome = outcome;
        }
        gate.callbackExecutor.execute(new java.lang.Runnable() {
            public final void run() {
                app.im.SessionLogoutGate.deliverProbedOutcome(callback, outcome);
            }
        });
        if (outcome.isTerminal()) {
            // A graceful shutdown lets probes already queued finish; they find the cache and
            // replay it.
            gate.executor.shutdown();
        }
    }

    /**
     * Delivers the outcome that a probe found already cached when it started.
     */
    public static final void deliverCachedOutcomeFromProbe(kotlin.jvm.functions.Function1 callback, app.im.ImManager.ShutdownResult outcome) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "$callback");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(outcome, "$it");
        callback.invoke(outcome);
    }

    /**
     * Delivers the outcome a probe computed itself.
     */
    public static final void deliverProbedOutcome(kotlin.jvm.functions.Function1 callback, app.im.ImManager.ShutdownResult outcome) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "$callback");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(outcome, "$outcome");
        callback.invoke(outcome);
    }

    /**
     * Delivers the outcome chosen when the probe could not be scheduled.
     */
    public static final void deliverFallbackOutcome(kotlin.jvm.functions.Function1 callback, app.im.ImManager.ShutdownResult outcome) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "$callback");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(outcome, "$outcome");
        callback.invoke(outcome);
    }

    /**
     * Unlike the graceful shutdown after a terminal outcome, this attempts to stop a running probe
     * and discards queued ones, whose callbacks then never run.
     */
    public final void shutdown() {
        this.executor.shutdownNow();
    }

    /**
     * Returns at once; the result arrives later through callbackExecutor.
     */
    public final void requestOutcome(kotlin.jvm.functions.Function1<? super app.im.ImManager.ShutdownResult, kotlin.Unit> callback) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(callback, "callback");
        final app.im.ImManager.ShutdownResult cached = this.cachedOutcome;
        if (cached != null) {
            this.callbackExecutor.execute(new java.lang.Runnable() {
                public final void run() {
                    app.im.SessionLogoutGate.deliverCachedOutcome(callback, cached);
                }
            });
            return;
        }
        try {
            final SessionLogoutGate gate = this;
            this.executor.execute(new java.lang.Runnable() {
                public final void run() {
                    app.im.SessionLogoutGate.probeAndDispatch(gate, callback);
                }
            });
        } catch (java.lang.Throwable th) {
            // The probe could not be scheduled: report the cached or a failed outcome.
            final app.im.ImManager.ShutdownResult current = this.cachedOutcome;
            // With nothing cached, the fallback reports failure with code -1 and the session
            // treated as still logged in. These are the same values a probe produces when both of
            // its calls throw.
            final app.im.ImManager.ShutdownResult outcome = current == null ? new app.im.ImManager.ShutdownResult(false, -1, true) : current;
            this.callbackExecutor.execute(new java.lang.Runnable() {
                public final void run() {
                    app.im.SessionLogoutGate.deliverFallbackOutcome(callback, outcome);
                }
            });
        }
    }

    public static final class Companion {
        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        public Companion() {
        }
    }
}
