/*
 * Deferred step that draws one copied SurfaceView bitmap into the shared snapshot canvas and then
 * moves on to the next surface. It gets the copy result code from OnSurfaceCopied. A non-zero code
 * ends the whole capture with a null snapshot. Zero draws the surface into its destination
 * rectangle, clipped to its visible part, and then hands the same iterator, canvas and paint back
 * to continueCopy. Every field is per-capture state passed along the chain of steps.
 */
package app.snapshot;

import kotlin.jvm.functions.Function0;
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

import app.logging.Logger;

public final class DrawSurfaceAndContinue extends Lambda implements Function0 {
    public final int result;
    public final Canvas canvas;
    public final Rect clipRect;
    public final Bitmap surfaceBitmap;
    public final Rect destRect;
    public final Paint paint;
    public final Ref.BooleanRef finished;
    public final WindowSnapshotCapture capture;
    public final Ref.ObjectRef<Runnable> timeout;
    public final Function1<? super Bitmap, Unit> done;
    public final Iterator<? extends SurfaceView> surfaces;
    public final Bitmap windowBitmap;
    public final int[] offsets;

    public DrawSurfaceAndContinue(int result, Canvas canvas, Rect clipRect, Bitmap surfaceBitmap, Rect destRect,
                           Paint paint, Ref.BooleanRef finished, WindowSnapshotCapture capture,
                           Ref.ObjectRef<Runnable> timeout, Function1<? super Bitmap, Unit> done,
                           Iterator<? extends SurfaceView> surfaces, Bitmap windowBitmap, int[] offsets) {
        super(0);
        this.result = result;
        this.canvas = canvas;
        this.clipRect = clipRect;
        this.surfaceBitmap = surfaceBitmap;
        this.destRect = destRect;
        this.paint = paint;
        this.finished = finished;
        this.capture = capture;
        this.timeout = timeout;
        this.done = done;
        this.surfaces = surfaces;
        this.windowBitmap = windowBitmap;
        this.offsets = offsets;
    }

    @Override
    public Object invoke() {
        this.run();
        return Unit.INSTANCE;
    }

    public final void run() {
        // Any non-zero result aborts the capture rather than skipping only this surface;
        // finishCopy does nothing if the capture has already ended.
        if (result != 0) {
            Logger.log("WindowSnapshotCapture",
                    "Surface copy failed (" + result + "); using opaque cover");
            WindowSnapshotCapture.finishCopy(finished, capture, timeout, done, null);
            return;
        }
        // The clip is saved and restored so each surface's visible-area clip applies to that
        // surface only and does not build up across later surfaces.
        int saved = canvas.save();
        canvas.clipRect(clipRect);
        // A null source rect draws the whole surface bitmap, which may be downscaled, stretched
        // into destRect in decor-view coordinates. The canvas scale then maps it to snapshot size,
        // and the DST_OVER paint puts it behind pixels already in the bitmap.
        canvas.drawBitmap(surfaceBitmap, null, destRect, paint);
        canvas.restoreToCount(saved);
        WindowSnapshotCapture.CopyWindowAction.continueCopy(finished, surfaces, windowBitmap, capture, timeout, done,
                offsets, canvas, paint);
    }
}
