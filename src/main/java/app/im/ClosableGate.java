/*
 * A gate that lets many callers run short blocks until it is closed, and lets one caller close it
 * and wait for every admitted block to finish before running its own block. All state, meaning
 * closed and activeCount, is guarded by lock. tryRun raises activeCount on entry and lowers it in
 * a finally block. withExclusive waits on lock until that count reaches zero. Closing is one-way:
 * nothing in this class resets closed, so after close or withExclusive every later tryRun returns
 * null.
 */
package app.im;

public final class ClosableGate {
    public final kotlin.jvm.functions.Function0<kotlin.Unit> onEnter;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> onClose;
    public final java.lang.Object lock;
    public boolean closed;
    public int activeCount;

    public ClosableGate(kotlin.jvm.functions.Function0<kotlin.Unit> onEnter, kotlin.jvm.functions.Function0<kotlin.Unit> onClose) {
        this.onEnter = onEnter;
        this.onClose = onClose;
        this.lock = new java.lang.Object();
    }

    /**
     * Default-argument constructor: bit 1 of i drops onEnter and bit 2 drops onClose, so i = 3
     * builds a gate with neither hook.
     */
    public ClosableGate(kotlin.jvm.functions.Function0 onEnter, kotlin.jvm.functions.Function0 onClose, int i, kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
        this((i & 1) != 0 ? null : onEnter, (i & 2) != 0 ? null : onClose);
    }

    public final void close() {
        synchronized (this.lock) {
            markClosed();
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
        }
    }

    /**
     * Idempotent: only the first call sets closed and fires onClose. It takes no lock itself;
     * close and withExclusive call it while holding lock, so the hook runs under the lock.
     */
    public final void markClosed() {
        if (this.closed) {
            return;
        }
        this.closed = true;
        kotlin.jvm.functions.Function0<kotlin.Unit> closeHook = this.onClose;
        if (closeHook != null) {
            closeHook.invoke();
        }
    }

    /**
     * Returns null in three cases: the gate is already closed, it closes between admission and the
     * block, or the block itself returns null. Callers cannot tell these cases apart.
     */
    public final <T> T tryRun(kotlin.jvm.functions.Function0<? extends T> block) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(block, "block");
        T result;
        synchronized (this.lock) {
            if (this.closed) {
                return null;
            }
            // Counting the call before leaving the lock is what makes withExclusive wait for it.
            this.activeCount++;
        }
        result = null;
        try {
            // The enter hook runs outside the lock, so it may block without stalling other
            // callers. closed is checked again afterwards because the gate may have closed
            // meanwhile.
            kotlin.jvm.functions.Function0<kotlin.Unit> enterHook = this.onEnter;
            if (enterHook != null) {
                enterHook.invoke();
            }
            synchronized (this.lock) {
                if (!this.closed) {
                    result = block.invoke();
                }
            }
        } finally {
            // Runs even when the hook or block throws, so the count returns to its earlier value
            // and a waiting withExclusive is woken at zero.
            synchronized (this.lock) {
                this.activeCount--;
                if (this.activeCount == 0) {
                    this.lock.notifyAll();
                }
                kotlin.Unit unit = kotlin.Unit.INSTANCE;
            }
        }
        return result;
    }

    /** Runs block under the gate's lock, with the gate. */
    public final <T> T runLocked(kotlin.jvm.functions.Function1<? super ClosableGate, ? extends T> block) {
        synchronized (this.lock) {
            return block.invoke(this);
        }
    }

    /**
     * Closes the gate first so no new tryRun is admitted, waits for admitted calls to drain, then
     * runs block. An interrupt while waiting is rethrown unchecked; block does not run and the
     * gate stays closed.
     */
    public final <T> T withExclusive(kotlin.jvm.functions.Function0<? extends T> block) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(block, "block");
        synchronized (this.lock) {
            markClosed();
            // Wait until every running tryRun call has left the gate.
            while (this.activeCount != 0) {
                try {
                    this.lock.wait();
                } catch (java.lang.InterruptedException e) {
                    throw rethrowUnchecked(e);
                }
            }
            kotlin.Unit unit = kotlin.Unit.INSTANCE;
        }
        // This runs after the lock is released, so block must not rely on holding lock.
        return (T) block.invoke();
    }

    // Rethrows a checked exception without declaring it.
    private static <E extends java.lang.Throwable> java.lang.RuntimeException rethrowUnchecked(java.lang.Throwable thrown) throws E {
        throw (E) thrown;
    }
}
