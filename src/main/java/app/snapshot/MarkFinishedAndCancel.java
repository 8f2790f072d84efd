/*
 * Serves as the Function0 that captureWindow returns as the caller's cancel handle. It shares the
 * finished flag and timeout holder with the running capture. Once it has run, finishCopy, the only
 * route to done, returns without calling it, and later callback steps return early.
 */
package app.snapshot;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

/** Cancels a pending capture: marks it finished and removes its timeout callback. */
public final class MarkFinishedAndCancel extends Lambda implements Function0 {
    public final Ref.BooleanRef finished;
    public final WindowSnapshotCapture capture;
    public final Ref.ObjectRef<Runnable> timeout;

    public MarkFinishedAndCancel(Ref.BooleanRef finished, WindowSnapshotCapture capture,
                          Ref.ObjectRef<Runnable> timeout) {
        super(0);
        this.finished = finished;
        this.capture = capture;
        this.timeout = timeout;
    }

    @Override
    public Object invoke() {
        this.run();
        return Unit.INSTANCE;
    }

    /**
     * Unlike finishCopy, this does not check whether the capture has already ended. Calling it
     * after completion only sets the flag again and removes a callback that is no longer posted.
     */
    public final void run() {
        finished.element = true;
        Handler handler = WindowSnapshotCapture.getHandler(capture);
        Runnable r = timeout.element;
        // captureWindow fills the holder before it builds this object, so handles obtained from
        // captureWindow do not reach the throwing branch.
        if (r == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeout");
        }
        handler.removeCallbacks(r);
    }
}
