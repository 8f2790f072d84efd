/*
 * Posts work to an executor but drops any task that was queued before the latest invalidate().
 * Each post captures the generation counter, and the task compares it again when it runs.
 * invalidate only bumps the counter, so it does not stop an action that is already running.
 */
package app.im;

public final class GenerationalExecutor {
    public final java.util.concurrent.Executor executor;
    public final java.util.concurrent.atomic.AtomicLong generation;

    public GenerationalExecutor(java.util.concurrent.Executor executor) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(executor, "executor");
        this.executor = executor;
        this.generation = new java.util.concurrent.atomic.AtomicLong();
    }

    public final void invalidate() {
        this.generation.incrementAndGet();
    }

    public final <T> void post(T value, kotlin.jvm.functions.Function1<? super T, kotlin.Unit> action) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(action, "action");
        // A null value is dropped without scheduling anything.
        if (value == null) {
            return;
        }
        final long generationAtPost = this.generation.get();
        this.executor.execute(new java.lang.Runnable() {
            public final void run() {
                app.im.GenerationalExecutor.deliverIfCurrent(generationAtPost, app.im.GenerationalExecutor.this, action, value);
            }
        });
    }

    // Runs the action only if no invalidate() happened since it was posted.
    public static final void deliverIfCurrent(long expectedGeneration, app.im.GenerationalExecutor dispatcher, kotlin.jvm.functions.Function1 action, Object value) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dispatcher, "this$0");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(action, "$action");
        // Example: a task posted at generation 4, then invalidate() moves the counter to 5; when
        // the task runs, 4 != 5 and the action is skipped.
        if (expectedGeneration == dispatcher.generation.get()) {
            action.invoke(value);
        }
    }
}
