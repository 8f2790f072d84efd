/*
 * Drives the account through the plug-in as Flutter does. Each test starts a fresh server and a
 * host whose getLoginAssertion reply comes from loginReply, calls initialize, then checks the
 * session, the wallet or the recorded login error. Blocking account calls go through offMain, so
 * the main looper keeps running and can deliver the host's reply meanwhile.
 */
package bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zb.live.example.FlutterHost;
import com.zb.live.stub.LiveApiServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Login by the host's assertion, the session and the wallet, through the plug-in as Flutter calls it. */
@RunWith(RobolectricTestRunner.class)
public class SdkAccountTest {
    private LiveApiServer server;
    private FlutterHost host;

    @Before
    public void start() {
        server = new LiveApiServer("app-1");
        host = new FlutterHost(line -> { }).attach();
        // Default is a valid assertion for app-1. Tests replace it before initialize to get a
        // refusal, a cancellation or no answer at all.
        host.loginReply = assertion("app-1", "alice");
    }

    @After
    public void stop() {
        host.detach();
        server.close();
    }

    /**
     * Shared with PageTestBase. This is the shape of a successful assertion answer, with expiresIn
     * fixed at 300.
     */
    public static Map<String, Object> assertion(String appId, String value) {
        Map<String, Object> map = new HashMap<>();
        map.put("appId", appId);
        map.put("assertion", value);
        map.put("expiresIn", 300);
        return map;
    }

    /**
     * Login starts asynchronously from here. Callers then wait on loggedIn or on lastAuthError.
     */
    private void initialize() {
        Map<String, Object> args = new HashMap<>();
        args.put("authGeneration", 1);
        args.put("appId", "app-1");
        args.put("apiBaseUrl", server.getBaseUrl());
        args.put("loginOrigin", "https://h5.test");
        host.call("initialize", args);
    }

    /** Runs work off the main thread (the account blocks), running the main looper meanwhile. */
    private <T> T offMain(java.util.concurrent.Callable<T> work) {
        AtomicReference<Object> result = new AtomicReference<>();
        new Thread(() -> {
            try {
                // A thrown exception is stored as the result, so the wait still ends; the caller
                // then receives the exception object instead of a value.
                result.set(work.call());
            } catch (Exception e) {
                result.set(e);
            }
        }).start();
        // A null result cannot be told from no result, so work that returns null fails this assert
        // after 20 s. That is why callers wrap nullable results in String.valueOf, which turns
        // null into "null".
        assertTrue(host.await(() -> result.get() != null, 20_000));
        @SuppressWarnings("unchecked") T value = (T) result.get();
        return value;
    }

    private long callsTo(String request) {
        // Entries look like "GET /user/api/v1/wallet". Streaming over a synchronized list must
        // hold the list's own lock.
        synchronized (server.getLog()) {
            return server.getLog().stream().filter(request::equals).count();
        }
    }

    @Test
    public void initializeLogsInAndTheWalletComesThroughThePlugin() {
        initialize();
        assertTrue(host.await(() -> SdkRuntime.INSTANCE.account().sessionJson().optBoolean("loggedIn"), 5000));
        // The first message to Dart is the assertion request, and it passes the configured
        // loginOrigin on as runtimeOrigin.
        assertEquals("getLoginAssertion", host.toDart.get(0).method);
        assertEquals("https://h5.test", ((Map<?, ?>) host.toDart.get(0).arguments).get("runtimeOrigin"));
        // The server user made by assertion "alice" is changed after login, so the reply shows the
        // balance is read live. The server's diamond_debt arrives as diamondDebt, both as Long.
        server.getUsersByAssertion().get("alice").setDiamond(30);
        FlutterHost.Reply reply = host.call("getWalletBalance", null);
        assertTrue(host.await(() -> reply.done, 5000));
        assertEquals(30L, ((Map<?, ?>) reply.value).get("diamond"));
        assertEquals(0L, ((Map<?, ?>) reply.value).get("diamondDebt"));
    }

    @Test
    public void aRefusedOrCancelledAssertionLeavesTheAccountLoggedOut() {
        // An assertion for another app id is refused with 4003. The account then returns a null
        // token and keeps the code in lastAuthError.
        host.loginReply = assertion("other-app", "alice");
        initialize();
        SdkAccount account = SdkRuntime.INSTANCE.account();
        assertEquals("null", offMain(() -> String.valueOf(account.ensureAccessToken())));
        assertTrue(account.lastAuthError(), account.lastAuthError().contains("(4003)"));
        FlutterHost.Reply wallet = host.call("getWalletBalance", null);
        assertTrue(host.await(() -> wallet.done, 5000));
        assertNotNull("a failed wallet query is an error, not a zero balance", wallet.errorCode);
        // A plain string reply stands for a cancelled login, which the account records as 499. The
        // latest request sent to Dart carries a requestId.
        host.loginReply = "cancelled";
        offMain(() -> String.valueOf(account.ensureAccessToken()));
        assertTrue(account.lastAuthError(), account.lastAuthError().contains("(499)"));
        assertTrue(((Map<?, ?>) host.toDart.get(host.toDart.size() - 1).arguments).containsKey("requestId"));
    }

    @Test
    public void anUnansweredAssertionTimesOut() {
        // With no reply the account gives up with 1005 within the 20 s wait.
        host.loginReply = null;
        initialize();
        SdkAccount account = SdkRuntime.INSTANCE.account();
        assertTrue(host.await(() -> account.lastAuthError() != null, 20_000));
        assertTrue(account.lastAuthError(), account.lastAuthError().contains("(1005)"));
    }

    @Test
    public void anExpiredSessionIsRefreshedOnceAndTheRequestRetried() {
        initialize();
        SdkAccount account = SdkRuntime.INSTANCE.account();
        assertTrue(host.await(() -> account.sessionJson().optBoolean("loggedIn"), 5000));
        // Revoking sessions invalidates the stored token while the account still holds it. The
        // wallet call is rejected, the account exchanges the assertion again and retries. That
        // gives two exchanges (login plus refresh) and two wallet requests, with the retried
        // answer's code 0.
        server.revokeSessions();
        JSONObject answer = offMain(() -> account.request("GET", "/user/api/v1/wallet", null, null, null, null));
        assertEquals(0, answer.optInt("code", -1));
        assertEquals(2, callsTo("POST /auth/h5/assertion/exchange"));
        assertEquals(2, callsTo("GET /user/api/v1/wallet"));
    }
}
