/*
 * Receives the Dart side's reply to one getLoginAssertion call and settles the matching
 * PendingRequest, which wakes the thread blocked in AssertionFetcher.fetchAssertion. A reply that
 * arrives after the fetcher was closed, or after its generation moved on, becomes a 499 error. A
 * malformed success map or an unimplemented handler becomes 1001 with HTTP 400.
 */
package app.auth;

import app.snapshot.Assertion;
import app.snapshot.LoginAssertionException;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class AssertionCallback implements MethodChannel.Result {
    public final AssertionFetcher fetcher;
    public final long generation;
    public final AssertionFetcher.PendingRequest request;

    public AssertionCallback(AssertionFetcher fetcher, long generation, AssertionFetcher.PendingRequest request) {
        this.fetcher = fetcher;
        this.generation = generation;
        this.request = request;
    }

    @Override
    public void success(Object result) {
        // The generation was captured when the request was made, and cancelAll increments the
        // fetcher's copy, so a reply from an earlier round is refused here.
        if (AssertionFetcher.isCancelled(fetcher) || generation != AssertionFetcher.getGeneration(fetcher)) {
            request.complete(null, new LoginAssertionException(499, 400));
            return;
        }
        try {
            // A wrong type or a missing key lands in the catch as 1001. For example, a map without
            // expiresIn throws a NullPointerException on intValue.
            Map<?, ?> map = (Map<?, ?>) result;
            Assertion assertion = new Assertion(
                    (String) map.get("appId"),
                    (String) map.get("assertion"),
                    ((Number) map.get("expiresIn")).intValue());
            request.complete(assertion, null);
        } catch (Exception e) {
            request.complete(null, new LoginAssertionException(1001, 400));
        }
    }

    @Override
    public void error(String errorCode, String errorMessage, Object errorDetails) {
        // Details that are missing or not a map fall back to an empty map, so the defaults 400 and
        // 1001 apply. For example, errorCode "cancelled" with details {code: 7, httpStatus: 401}
        // yields code 499 with status 401.
        Map<?, ?> details = errorDetails instanceof Map<?, ?> ? (Map<?, ?>) errorDetails : new HashMap<>();
        int httpStatus = details.get("httpStatus") instanceof Number
                ? ((Number) details.get("httpStatus")).intValue()
                : 400;
        int code = details.get("code") instanceof Number ? ((Number) details.get("code")).intValue() : 1001;
        request.complete(
                null,
                new LoginAssertionException("cancelled".equals(errorCode) ? 499 : code, httpStatus));
    }

    @Override
    public void notImplemented() {
        request.complete(null, new LoginAssertionException(1001, 400));
    }
}
