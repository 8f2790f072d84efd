/*
 * Callback for one SurfaceView pixel copy, run when the copier reports its result. It drops the
 * result if the capture has already ended. Otherwise it wraps the drawing of that surface in a
 * DrawSurfaceAndContinue step run through copyWithFallback. A RuntimeException or out-of-memory
 * while drawing then ends the capture with a null snapshot instead of escaping into the copier's
 * callback. The fields hold this surface's clip and destination rectangles, its freshly copied
 * bitmap, and the shared state needed to go on to the next surface.
 */
package app.snapshot;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceView;

import java.util.Iterator;

import kotlin.Unit;

public final class OnSurfaceCopied extends Lambda implements Function1 {
    public final Ref.BooleanRef finished;
    public final Canvas canvas;
    public final Rect clipRect;
    public final Bitmap surfaceBitmap;
    public final Rect destRect;
    public final Paint paint;
    public final WindowSnapshotCapture capture;
    public final Ref.ObjectRef<Runnable> timeout;
    public final Function1<? super Bitmap, Unit> done;
    public final Iterator<? extends SurfaceView> surfaces;
    public final Bitmap windowBitmap;
    public final int[] offsets;

    public OnSurfaceCopied(Ref.BooleanRef finished, Canvas canvas, Rect clipRect, Bitmap surfaceBitmap,
                    Rect destRect, Paint paint, WindowSnapshotCapture capture,
                    Ref.ObjectRef<Runnable> timeout, Function1<? super Bitmap, Unit> done,
                    Iterator<? extends SurfaceView> surfaces, Bitmap windowBitmap, int[] offsets) {
        super(1);
        this.finished = finished;
        this.canvas = canvas;
        this.clipRect = clipRect;
        this.surfaceBitmap = surfaceBitmap;
        this.destRect = destRect;
        this.paint = paint;
        this.capture = capture;
        this.timeout = timeout;
        this.done = done;
        this.surfaces = surfaces;
        this.windowBitmap = windowBitmap;
        this.offsets = offsets;
    }

    @Override
    public Object invoke(Object result) {
        this.onSurfaceResult(((Number) result).intValue());
        return Unit.INSTANCE;
    }

    /**
     * The result code is not inspected here; DrawSurfaceAndContinue decides whether to draw or to
     * abort.
     */
    public final void onSurfaceResult(int result) {
        if (finished.element)
            return;
        // finished is passed both to the guard and into the step because both must read and set
        // the same shared flag.
        WindowSnapshotCapture.copyWithFallback(finished, capture, timeout, done,
                new DrawSurfaceAndContinue(result, canvas, clipRect, surfaceBitmap, destRect,
                        paint, finished, capture, timeout, done, surfaces, windowBitmap, offsets));
    }
}
