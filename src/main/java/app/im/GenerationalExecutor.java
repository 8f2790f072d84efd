package app.im;

public final class GenerationalExecutor {
    public final java.util.concurrent.Executor executor;
    public final java.util.concurrent.atomic.AtomicLong generation;

    public GenerationalExecutor(java.util.concurrent.Executor executor) {
        I4.Intrinsics.f(executor, "executor");
        this.executor = executor;
        this.generation = new java.util.concurrent.atomic.AtomicLong();
    }

    /**
     * Every action posted earlier but not yet run is skipped.
     */
    public final void invalidate() {
        this.generation.incrementAndGet();
    }

    public final <T> void post(T value, H4.Function1<? super T, kotlin.Unit> action) {
        I4.Intrinsics.f(action, "action");
        // A null value posts nothing.
        if (value == null) {
            return;
        }
        // Captured at post time and compared when the task runs.
        final long generationAtPost = this.generation.get();
        this.executor.execute(new java.lang.Runnable() {
            public final void run() {
                app.im.GenerationalExecutor.deliverIfCurrent(generationAtPost, app.im.GenerationalExecutor.this, action, value);
            }
        });
    }

    // Runs the action only if no invalidate() happened since it was posted.
    public static final void deliverIfCurrent(long expectedGeneration, app.im.GenerationalExecutor dispatcher, H4.Function1 action, Object value) {
        I4.Intrinsics.f(dispatcher, "this$0");
        I4.Intrinsics.f(action, "$action");
        if (expectedGeneration == dispatcher.generation.get()) {
            action.invoke(value);
        }
    }
}
