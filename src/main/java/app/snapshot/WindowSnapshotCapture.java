/*
 * Captures a window as a bitmap asynchronously. captureWindow posts a timeout and runs
 * CopyWindowAction, which allocates a size-capped bitmap and copies the window pixels through a
 * Copier. It then walks the visible SurfaceViews one at a time, drawing each copied surface behind
 * the window pixels. Every step shares one finished flag and one timeout holder. finishCopy is the
 * single exit: it sets the flag, removes the timeout and calls done at most once, with the bitmap
 * on success or null on failure or timeout. Steps chain through callbacks, and each runs under
 * copyGuarded so that thrown errors also end in finishCopy.
 */
package app.snapshot;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.RangesKt;

import org.jetbrains.annotations.NotNull;

import app.logging.Logger;
import kotlin.collections.CollectionsKt;

/**
 * Captures a best-effort bitmap of a window, including the content of its visible
 * {@link SurfaceView}s.
 */
public final class WindowSnapshotCapture {

    /** Downscale large bitmaps to this max pixel count. */
    static final int MAX_BITMAP_PIXELS = 2_000_000;

    /**
     * Posted on the handler when a capture starts and covers the whole capture, not each copy; if
     * it fires before finishCopy, done gets null.
     */
    private static final long MAIN_THREAD_CAPTURE_TIMEOUT_MS = 500L;

    /**
     * Copies pixels with {@link PixelCopy}, delivering results on the main thread.
     */
    public static final class DefaultCopier implements Copier {
        /**
         * Shared instance; the default-argument constructor uses it when bit 1 of the mask is set.
         */
        public static final DefaultCopier instance = new DefaultCopier();
        /**
         * PixelCopy results are delivered on the main looper, so with this copier every later
         * capture step runs on the main thread.
         */
        public static final Handler mainHandler =
            new Handler(Looper.getMainLooper());

        @Override
        public void copySurface(
            SurfaceView view,
            Bitmap bitmap,
            Function1<? super Integer, Unit> done
        ) {
            // The result code is passed on unchanged as a boxed Integer, which OnSurfaceCopied
            // unboxes.
            PixelCopy.request(
                view,
                bitmap,
                result -> done.invoke(result),
                mainHandler
            );
        }

        @Override
        public void copyWindow(
            Window window,
            Bitmap bitmap,
            Function1<? super Integer, Unit> done
        ) {
            // PixelCopy of a Window needs API 26. Older devices get the code 4 synchronously, and
            // the capture steps treat any non-zero code as failure.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                done.invoke(4);
                return;
            }
            View decorView = window.getDecorView();
            // The source is the whole decor view; PixelCopy scales it to fit the destination
            // bitmap, which may be smaller after createScaledBitmap.
            Rect sourceRect = new Rect(
                0,
                0,
                decorView.getWidth(),
                decorView.getHeight()
            );
            PixelCopy.request(
                window,
                sourceRect,
                bitmap,
                result -> done.invoke(result),
                mainHandler
            );
        }
    }

    /**
     * Indirection over pixel copying: each method reports an int result to done, and the capture
     * steps treat 0 as success. If done is never called, only the timeout ends the capture.
     */
    public interface Copier {
        void copyWindow(
            Window window,
            Bitmap bitmap,
            Function1<? super Integer, Unit> done
        );

        void copySurface(
            SurfaceView view,
            Bitmap bitmap,
            Function1<? super Integer, Unit> done
        );
    }

    public final Copier copier;
    public final Handler handler;

    public WindowSnapshotCapture(
        @NotNull Copier copier,
        @NotNull Handler handler
    ) {
        this.copier = copier;
        this.handler = handler;
    }

    /**
     * Static bridge that lets the nested step classes reach the instance's bitmap sizing.
     */
    public static Bitmap allocateBitmap(
        WindowSnapshotCapture capture,
        int width,
        int height
    ) {
        return capture.createScaledBitmap(width, height);
    }

    /**
     * The first call sets finished, removes the pending timeout and hands snapshot to done, where
     * null means no usable capture. Any later call returns at once, so done runs at most once per
     * capture even when the timeout, failure and success paths all reach it.
     */
    public static void finishCopy(
        Ref.BooleanRef finished,
        WindowSnapshotCapture capture,
        Ref.ObjectRef<Runnable> timeout,
        Function1<? super Bitmap, Unit> done,
        Bitmap snapshot
    ) {
        if (finished.element)
            return;
        finished.element = true;
        Runnable runnable;
        Handler handler = capture.handler;
        Object pending = timeout.element;
        // captureWindow stores the timeout before any step can run. The Kotlin helper always
        // throws, so the null assignment below is never used.
        if (pending == null) {
            Intrinsics.throwUninitializedPropertyAccessException("timeout");
            runnable = null;
        } else {
            runnable = (Runnable) pending;
        }
        // Removing the callback stops onTimeout from firing after a normal finish; when this call
        // comes from the timeout itself, the removal finds nothing to remove.
        handler.removeCallbacks(runnable);
        done.invoke(snapshot);
    }

    /**
     * Runs one capture step and normalises recoverable failures to the caller's
     * terminal result contract.
     */
    public static void copyGuarded(
        Ref.BooleanRef finished,
        WindowSnapshotCapture capture,
        Ref.ObjectRef<Runnable> timeout,
        Function1<? super Bitmap, Unit> done,
        Function0<Unit> run
    ) {
        // Only RuntimeException and OutOfMemoryError are caught; other Errors propagate. Either
        // caught case ends the capture with null, or does nothing if it has already finished.
        try {
            run.invoke();
        } catch (RuntimeException error) {
            Logger.log("WindowSnapshotCapture",
                "Snapshot unavailable: " + error.getMessage());
            finishCopy(
                finished,
                capture,
                timeout,
                done,
                null
            );
        } catch (OutOfMemoryError ignored) {
            // Out-of-memory, such as from allocating a large bitmap, ends the capture without
            // writing a log line.
            finishCopy(
                finished,
                capture,
                timeout,
                done,
                null
            );
        }
    }

    public static Copier getCopier(WindowSnapshotCapture capture) {
        return capture.copier;
    }

    public static Handler getHandler(WindowSnapshotCapture capture) {
        return capture.handler;
    }

    /**
     * Body of the posted timeout runnable. It logs and finishes with null; if the capture has
     * already finished, the shared flag makes the finishCopy call return at once.
     */
    public static void onTimeout(
        Ref.BooleanRef finished,
        WindowSnapshotCapture capture,
        Ref.ObjectRef<Runnable> timeout,
        Function1<? super Bitmap, Unit> done
    ) {
        Intrinsics.checkNotNullParameter(finished, "$finished");
        Intrinsics.checkNotNullParameter(capture, "this$0");
        Intrinsics.checkNotNullParameter(timeout, "$timeout");
        Intrinsics.checkNotNullParameter(done, "$done");
        Logger.log("WindowSnapshotCapture",
            "Snapshot timed out; using opaque cover");
        finishCopy(finished, capture, timeout, done, null);
    }

    /**
     * Plain alias for copyGuarded; captureWindow and each surface step launch their work through
     * it.
     */
    public static void copyWithFallback(
        Ref.BooleanRef finished,
        WindowSnapshotCapture capture,
        Ref.ObjectRef<Runnable> timeout,
        Function1<? super Bitmap, Unit> done,
        Function0<Unit> run
    ) {
        copyGuarded(finished, capture, timeout, done, run);
    }

    /**
     * Scales both sides by the same factor so the pixel count stays at or under MAX_BITMAP_PIXELS,
     * never scales up, and keeps each side at least 1. For example, 2000x1500 (3,000,000 pixels)
     * gives a scale of sqrt(2/3) ≈ 0.8165, which yields 1632x1224 = 1,997,568 pixels, while
     * 1000x800 keeps scale 1.0. A zero side makes the ratio infinite and the scale 1.0, and that
     * side becomes 1.
     */
    public Bitmap createScaledBitmap(int width, int height) {
        double scale = Math.min(
                1.0,
                Math.sqrt(
                        ((double) MAX_BITMAP_PIXELS) /
                                ((double) width * (double) height)));
        int targetW = RangesKt.coerceAtLeast(
                (int) (((double) width) * scale),
                1);
        int targetH = RangesKt.coerceAtLeast(
                (int) (((double) height) * scale),
                1);
        Bitmap btmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(btmp, "createBitmap(...)");
        return btmp;
    }

    /**
     * Default-argument constructor: bit 1 of mask substitutes DefaultCopier.instance and bit 2 a
     * new main-looper Handler. For example, mask 3 replaces both, and the marker is not read.
     */
    public WindowSnapshotCapture(
        Copier copier,
        Handler handler,
        int mask,
        DefaultConstructorMarker marker
    ) {
        this(
            (mask & 1) != 0 ? DefaultCopier.instance : copier,
            (mask & 2) != 0 ? new Handler(Looper.getMainLooper()) : handler
        );
    }

    /**
     * First step of a capture, run synchronously under copyWithFallback from captureWindow. It
     * holds the window, its decor view and the shared per-capture state.
     */
    static final class CopyWindowAction extends Lambda implements Function0 {
        private final WindowSnapshotCapture capture;
        private final Window window;
        private final View decorView;
        private final Ref.BooleanRef finished;
        private final Ref.ObjectRef<Runnable> timeout;
        private final Function1<? super Bitmap, Unit> done;

        CopyWindowAction(
            WindowSnapshotCapture capture,
            Window window,
            View decorView,
            Ref.BooleanRef finished,
            Ref.ObjectRef<Runnable> timeout,
            Function1<? super Bitmap, Unit> done
        ) {
            super(0);
            this.capture = capture;
            this.window = window;
            this.decorView = decorView;
            this.finished = finished;
            this.timeout = timeout;
            this.done = done;
        }

        /**
         * Entry point the callback classes use after the window copy or after drawing one surface;
         * it only delegates to copyNextSurface.
         */
        public static void continueCopy(
            Ref.BooleanRef finished,

            Iterator<? extends SurfaceView> surfaces,
            Bitmap bitmap,
            WindowSnapshotCapture capture,
            Ref.ObjectRef<Runnable> timeout,
            Function1<? super Bitmap, Unit> done,

            int[] offsets,
            Canvas canvas,
            Paint paint
        ) {
            copyNextSurface(
                finished,
                surfaces,
                bitmap,
                capture,
                timeout,
                done,
                offsets,
                canvas,
                paint
            );
        }

        /**
         * Moves the surface walk one step forward. It returns if the capture has ended, and
         * finishes with the composed bitmap once the iterator is exhausted. Otherwise it runs one
         * CopySurfacesStep under the guard. A visible surface waits for its asynchronous copy
         * before the next is taken, while an invisible one recurses straight to the next.
         */
        public static void copyNextSurface(
            Ref.BooleanRef finished,
            Iterator<? extends SurfaceView> iterator,
            Bitmap bitmap,
            WindowSnapshotCapture capture,
            Ref.ObjectRef<Runnable> timeout,
            Function1<? super Bitmap, Unit> done,

            int[] offsets,
            Canvas canvas,
            Paint paint
        ) {
            if (finished.element)
                return;
            if (!iterator.hasNext()) {
                finishCopy(finished, capture, timeout, done, bitmap);
                return;
            }
            final class CopySurfacesStep extends Lambda implements Function0 {
                CopySurfacesStep() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    this.run();
                    return Unit.INSTANCE;
                }

                public final void run() {
                    // The iterator is advanced inside the guarded step, so an exception from the
                    // view calls below still ends in finishCopy.
                    SurfaceView source = iterator.next();
                    Rect clip = new Rect();
                    // Fills clip with the visible part in the surface's own coordinates and
                    // returns false when none is visible; such surfaces are skipped.
                    boolean visible = source.getLocalVisibleRect(clip);
                    if (visible) {
                        // Place the surface's pixels at its position relative to the decor view.
                        int[] surfLoc = new int[2];
                        source.getLocationInWindow(surfLoc);
                        // offsets holds the decor view's window location, so subtracting it gives
                        // decor-relative coordinates that match the canvas before scaling. For
                        // example, a surface at (40, 300) with the decor at (0, 24) gives a
                        // destRect starting at (40, 276).
                        int relLeft = surfLoc[0] - offsets[0];
                        int relTop = surfLoc[1] - offsets[1];
                        Rect destRect = new Rect(relLeft, relTop, relLeft + source.getWidth(), relTop + source.getHeight());
                        // Moves the visible clip into the same decor-relative space so only the
                        // on-screen part of the surface is drawn.
                        clip.offset(relLeft, relTop);
                        // The surface bitmap is capped the same way as the window bitmap;
                        // DrawSurfaceAndContinue stretches it back to destRect.
                        Bitmap allocateBitmap = allocateBitmap(capture, source.getWidth(), source.getHeight());
                        getCopier(capture).copySurface(source, allocateBitmap, new OnSurfaceCopied(finished, canvas, clip, allocateBitmap, destRect, paint, capture, timeout, done, iterator, bitmap, offsets));
                    } else {
                        copyNextSurface(finished, iterator, bitmap, capture, timeout, done, offsets, canvas, paint);
                    }
                }
            }
            copyWithFallback(finished, capture, timeout, done, new CopySurfacesStep());
        }

        /**
         * Depth-first walk that skips any subtree whose root is not shown or has alpha at or below
         * zero. It collects SurfaceViews with positive width and height in tree order, parents
         * before children and siblings by index.
         */
        public static void collectSurfaces(List<SurfaceView> surfaces, View view) {
            if (!view.isShown() || view.getAlpha() <= 0.0f)
                return;
            if (view instanceof SurfaceView) {
                SurfaceView candidate = (SurfaceView) view;
                if (candidate.getWidth() > 0 && candidate.getHeight() > 0) {
                    surfaces.add((SurfaceView) view);
                }
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    View child = group.getChildAt(i);
                    Intrinsics.checkNotNullExpressionValue(child, "getChildAt(...)");
                    collectSurfaces(surfaces, child);
                }
            }
        }

        @Override
        public Object invoke() {
            this.run();
            return Unit.INSTANCE;
        }

        public final void run() {
            // Sized from the decor view, which captureWindow has checked has positive width and
            // height.
            Bitmap bitmap = allocateBitmap(capture,
                    decorView.getWidth(), decorView.getHeight());
            List<SurfaceView> surfaces = new ArrayList<>();
            collectSurfaces(surfaces, decorView);
            // Below API 26 there is no window PixelCopy. If any SurfaceView is present the result
            // is null, because drawing the view tree does not include surface pixels. Otherwise
            // the decor view is drawn straight into the scaled bitmap.
            if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                if (!surfaces.isEmpty()) {
                    finishCopy(finished, capture, timeout, done, null);
                } else {
                    Canvas canvas = new Canvas(bitmap);
                    canvas.scale((float) bitmap.getWidth() / (float) decorView.getWidth(),
                            (float) bitmap.getHeight() / (float) decorView.getHeight());
                    decorView.draw(canvas);
                    finishCopy(finished, capture, timeout, done, bitmap);
                }
                return;
            }
            // Reversed so the last surface in tree order is drawn first. With DST_OVER, each later
            // draw lands behind the earlier ones, so surfaces later in the tree end up in front,
            // as in normal view drawing order.
            Iterator<SurfaceView> iterator = CollectionsKt.reversed(surfaces).iterator();
            int[] decorLocation = new int[2];
            decorView.getLocationInWindow(decorLocation);
            // The scale maps decor-view coordinates onto a possibly smaller bitmap. For example, a
            // 2000x1500 decor in a 1632x1224 bitmap scales by 0.816 on each axis.
            Canvas canvas = new Canvas(bitmap);
            canvas.scale((float) bitmap.getWidth() / (float) decorView.getWidth(),
                    (float) bitmap.getHeight() / (float) decorView.getHeight());
            // Surface content is drawn behind the copied window pixels.
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
            // Window pixels fill the bitmap first; OnCopyResult then starts the surface walk on
            // the same bitmap, canvas and paint.
            getCopier(capture).copyWindow(window, bitmap, new OnCopyResult(
                    finished, iterator, bitmap, capture, timeout, done,
                    decorLocation, canvas, paint));
        }
    }

    /**
     * Starts a capture and returns a cancel handle. done gets the bitmap or null at most once.
     * That can happen during this call, for a zero-size decor view, the below-API-26 path or a
     * synchronous failure, or later from copier callbacks or the timeout.
     */
    public final @NotNull Function0<Unit> captureWindow(
        @NotNull Window window,
        @NotNull Function1<? super Bitmap, Unit> done
    ) {
        Intrinsics.checkNotNullParameter(window, "window");
        Intrinsics.checkNotNullParameter(done, "done");
        View decorView = window.getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        Ref.BooleanRef finished = new Ref.BooleanRef();
        Ref.ObjectRef<Runnable> timeout = new Ref.ObjectRef<>();
        Runnable runnable = () -> onTimeout(finished, this, timeout, done);
        // Stored before the runnable is posted and before any step runs, because finishCopy and
        // the cancel handle read it and throw when it is null.
        timeout.element = runnable;
        // Posting the timeout before any copy starts means a copier that never answers still ends
        // the capture.
        this.handler.postDelayed(runnable, MAIN_THREAD_CAPTURE_TIMEOUT_MS);
        var cancelIsolated = new MarkFinishedAndCancel(finished, this, timeout);
        // A decor view not yet laid out has zero size, so the capture finishes at once with null
        // instead of copying an empty window.
        if (decorView.getWidth() <= 0 || decorView.getHeight() <= 0) {
            finishCopy(finished, this, timeout, done, null);
            return (Function0) cancelIsolated;
        }
        copyWithFallback(finished, this, timeout, done,
                new CopyWindowAction(this, window, decorView, finished, timeout, done));
        return (Function0) cancelIsolated;
    }
}
