/*
 * Callback for the whole-window pixel copy, the first asynchronous step of a capture. It gets the
 * copier's boxed integer result. It then either starts drawing the collected SurfaceViews into the
 * same bitmap or ends the capture with a null snapshot. The fields are the per-capture state
 * passed along the chain: the shared finished flag and timeout holder, the surface iterator, the
 * target bitmap, canvas and paint, and the decor view's location in the window.
 */
package app.snapshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.SurfaceView;

import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import app.logging.Logger;

public final class OnCopyResult extends Lambda implements Function1 {
    public final Ref.BooleanRef finished;
    public final Iterator<? extends SurfaceView> surfaces;
    public final Bitmap bitmap;
    public final WindowSnapshotCapture capture;
    public final Ref.ObjectRef<Runnable> timeout;
    public final Function1<? super Bitmap, Unit> done;
    public final int[] offsets;
    public final Canvas canvas;
    public final Paint paint;

    public OnCopyResult(Ref.BooleanRef finished, Iterator<? extends SurfaceView> surfaces, Bitmap bitmap,
                 WindowSnapshotCapture capture, Ref.ObjectRef<Runnable> timeout,
                 Function1<? super Bitmap, Unit> done, int[] offsets, Canvas canvas, Paint paint) {
        super(1);
        this.finished = finished;
        this.surfaces = surfaces;
        this.bitmap = bitmap;
        this.capture = capture;
        this.timeout = timeout;
        this.done = done;
        this.offsets = offsets;
        this.canvas = canvas;
        this.paint = paint;
    }

    @Override
    public Object invoke(Object result) {
        // The result arrives as a boxed Integer through the generic Function1 interface and is
        // unboxed here.
        this.onResult(((Number) result).intValue());
        return Unit.INSTANCE;
    }

    public final void onResult(int windowResult) {
        // The copy can complete after a timeout or cancel has already ended the capture; that late
        // result is dropped here.
        if (finished.element)
            return;
        // Zero is success, matching PixelCopy.SUCCESS. Any other code, including the 4 that
        // DefaultCopier reports below API 26, takes the failure branch.
        if (windowResult == 0) {
            WindowSnapshotCapture.CopyWindowAction.continueCopy(finished, surfaces, bitmap, capture, timeout, done,
                    offsets, canvas, paint);
        } else {
            Logger.log("WindowSnapshotCapture",
                    "Window copy failed (" + windowResult + "); using opaque cover");
            WindowSnapshotCapture.finishCopy(finished, capture, timeout, done, null);
        }
    }
}
