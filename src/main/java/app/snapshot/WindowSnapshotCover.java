/*
 * A View that shows a fixed bitmap stretched to its current bounds. The bitmap comes either from
 * captureFrom, which draws a source view into a new bitmap capped at
 * WindowSnapshotCapture.MAX_BITMAP_PIXELS, or from setSnapshot. clearSnapshot drops it, and each
 * change invalidates the view so onDraw repaints.
 */
package app.snapshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import app.logging.Logger;

/**
 * View that draws a still bitmap snapshot stretched over its bounds.
 */
public final class WindowSnapshotCover extends View {

    @Nullable
    public Bitmap snapshot;

    @NotNull
    public final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);

    /**
     * Reused by every onDraw so no Rect is allocated per frame.
     */
    @NotNull
    public final android.graphics.Rect bounds = new android.graphics.Rect();

    public WindowSnapshotCover(@NotNull Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * A source with zero width or height returns without touching the current snapshot. Sizing
     * matches WindowSnapshotCapture.createScaledBitmap, and the canvas scale shrinks the source's
     * drawing into the smaller bitmap. On a RuntimeException or out-of-memory the previous
     * snapshot stays in place and only a log line records the failure.
     */
    public final void captureFrom(@NotNull View source) {
        Intrinsics.checkNotNullParameter(source, "source");
        if (source.getWidth() <= 0 || source.getHeight() <= 0) {
            return;
        }
        double scale = Math.min(1.0, Math.sqrt(
            ((double) WindowSnapshotCapture.MAX_BITMAP_PIXELS
            ) / ((double) source.getWidth() * (double) source.getHeight())
        ));
        int w = RangesKt.coerceAtLeast((int) (source.getWidth() * scale), 1);
        int h = RangesKt.coerceAtLeast((int) (source.getHeight() * scale), 1);
        try {
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Intrinsics.checkNotNullExpressionValue(bmp, "createBitmap(...)");
            Canvas canvas = new Canvas(bmp);
            canvas.scale((float) w / source.getWidth(), (float) h / source.getHeight());
            source.draw(canvas);
            // Assigned only after drawing succeeds, so a failed draw never replaces the shown
            // bitmap with a partly drawn one.
            this.snapshot = bmp;
            invalidate();
        } catch (RuntimeException e) {
            Logger.log("WindowSnapshotCover",
                "Snapshot unavailable: " + e.getMessage());
        } catch (OutOfMemoryError ignored) {
            Logger.log("WindowSnapshotCover",
                "Snapshot unavailable: low memory");
        }
    }

    public final void clearSnapshot() {
        this.snapshot = (Bitmap) null;
        invalidate();
    }

    public final boolean getHasSnapshot() {
        return this.snapshot != null;
    }

    @Override
    public void onDraw(@NotNull Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        Bitmap bmp = snapshot;
        if (bmp != null) {
            // Bounds are refreshed on every draw so a resize after capture still stretches the
            // snapshot to fill the view; the aspect ratio is not kept.
            bounds.set(0, 0, getWidth(), getHeight());
            canvas.drawBitmap(bmp, null, bounds, paint);
        }
    }

    public final void setSnapshot(@NotNull Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");
        this.snapshot = bitmap;
        invalidate();
    }
}
