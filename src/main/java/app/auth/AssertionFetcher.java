/*
 * Supplies login assertions to synchronous callers by forwarding each request over a Flutter
 * MethodChannel to Dart and blocking the calling thread until the reply comes. fetchAssertion
 * registers a PendingRequest in pending, posts the channel call to the main thread, and waits on
 * the request's latch; AssertionCallback or cancelAll settles it. cancelAll bumps generation so
 * that results from older rounds are rejected, and close also sets cancelled so every later fetch
 * fails at once with 499. Every finished fetch, whatever its outcome, removes its entry and posts
 * cancelLoginAssertion for its id.
 */
package app.auth;

import android.os.Handler;
import android.os.Looper;

import app.snapshot.Assertion;
import app.snapshot.AssertionProvider;
import app.snapshot.LoginAssertionException;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AssertionFetcher implements AssertionProvider {
    public final MethodChannel channel;
    public final long authGeneration;
    /**
     * Bound to the main looper, so each posted lambda runs on the main thread, the thread that
     * fetchAssertion refuses to block.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Map<String, PendingRequest> pending = new ConcurrentHashMap<>();
    /**
     * These flags are volatile because cancelAll and close write them on one thread while waiting
     * fetch threads and posted tasks read them.
     */
    public volatile long generation;
    public volatile boolean cancelled;

    public AssertionFetcher(MethodChannel channel, long authGeneration) {
        this.channel = channel;
        this.authGeneration = authGeneration;
    }

    public static boolean isCancelled(AssertionFetcher fetcher) {
        return fetcher.cancelled;
    }

    public static long getGeneration(AssertionFetcher fetcher) {
        return fetcher.generation;
    }

    @Override
    public Assertion fetchAssertion(String runtimeOrigin) {
        // Blocks until the Dart side answers, so it must not run on the main thread.
        if (cancelled || Looper.myLooper() == Looper.getMainLooper()) {
            throw new LoginAssertionException(499, 400);
        }
        // Captured before posting, so both the posted task and the check after the wait can tell
        // whether cancelAll ran in between.
        long requestGeneration = generation;
        String requestId = UUID.randomUUID().toString();
        PendingRequest request = new PendingRequest();
        pending.put(requestId, request);
        handler.post(() -> {
            // A latch count of zero means the request was already settled, for example by a
            // timeout or by cancelAll before this task ran, so the channel call is skipped.
            if (cancelled
                    || requestGeneration != generation
                    || request.latch.getCount() == 0) {
                request.complete(null, new LoginAssertionException(499, 400));
                return;
            }
            Map<String, Object> args = new HashMap<>();
            args.put("requestId", requestId);
            args.put("authGeneration", authGeneration);
            args.put("runtimeOrigin", runtimeOrigin);
            channel.invokeMethod("getLoginAssertion", args, new AssertionCallback(this, requestGeneration, request));
        });

        try {
            // After 12 seconds without a reply the fetch fails with 1005 and HTTP 503. The finally
            // block then settles the request, so a late reply is ignored.
            if (!request.latch.await(12, TimeUnit.SECONDS)) {
                throw new LoginAssertionException(1005, 503);
            }
            if (request.error != null) {
                throw request.error;
            }
            // A success that raced with cancelAll or close is still refused.
            if (cancelled || requestGeneration != generation) {
                throw new LoginAssertionException(499, 400);
            }
            return request.assertion;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LoginAssertionException(499, 400);
        } finally {
            // Settles the request if still open and tells the Dart side to drop it.
            request.complete(null, new LoginAssertionException(499, 400));
            pending.remove(requestId);
            handler.post(() -> cancelRequest(requestId));
        }
    }

    public final void cancelRequest(String requestId) {
        Map<String, Object> args = new HashMap<>();
        args.put("requestId", requestId);
        channel.invokeMethod("cancelLoginAssertion", args);
    }

    public void cancelAll() {
        // Incremented first, so callbacks and waiting fetches from before this call see a mismatch
        // even when their entry is already gone.
        generation++;
        for (Map.Entry<String, PendingRequest> entry : pending.entrySet()) {
            entry.getValue().complete(null, new LoginAssertionException(499, 400));
            cancelRequest(entry.getKey());
        }
        pending.clear();
    }

    public void close() {
        cancelled = true;
        cancelAll();
    }

    /**
     * One-shot result holder. The latch opens only once, and the waiter reads the fields only
     * after await returns.
     */
    public static final class PendingRequest {
        public final CountDownLatch latch = new CountDownLatch(1);
        public Assertion assertion;
        public LoginAssertionException error;

        // Only the first result is kept.
        public synchronized void complete(Assertion assertion, LoginAssertionException error) {
            if (latch.getCount() == 0) {
                return;
            }
            this.assertion = assertion;
            this.error = error;
            latch.countDown();
        }
    }
}
