/*
 * Checks the plug-in's method channel against a host attached fresh for each test, with no API
 * server behind it. The tests cover the authGeneration rule of initialize and the single token
 * held by an opened or embedded container. They also cover how handleBack, close, openRecharge and
 * inspectContainer act on that token, and the events sent back to Dart with it. Views are embedded
 * by prepareView followed by createView with the same token.
 */
package com.zb.live.zb_live_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zb.live.example.FlutterHost;
import com.zb.live.sdk.LiveContainerActivity;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTabDirection;
import com.zb.live.sdk.R;

import app.snapshot.PageLevel;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;

import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZbLiveSdkPluginTest {
    private FlutterHost host;

    @Before
    public void attach() {
        host = new FlutterHost(line -> { }).attach();
    }

    @org.junit.After
    public void detach() {
        host.detach();
    }

    private static Map<String, Object> args(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // Arguments alternate key and value. An odd count throws ArrayIndexOutOfBoundsException,
        // and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * The generation is boxed as Long. initialize is expected to answer synchronously, so done is
     * checked at once.
     */
    private void initialize(long generation) {
        FlutterHost.Reply reply = host.call("initialize", args("authGeneration", generation, "appId", "app",
                "hostUid", "9", "theme", "dark", "loginOrigin", "https://h5.test"));
        assertTrue(reply.done);
        assertNull(reply.errorCode);
    }

    /**
     * prepareView comes before createView for the token. The WebView is found inside the platform
     * view by its resource id.
     */
    private WebView embed(long token) {
        host.call("prepareView", args("token", token));
        PlatformView view = host.createView(args("token", token));
        return view.getView().findViewById(R.id.live_webview);
    }

    @Test
    public void initializeChecksTheAuthGeneration() {
        // initialize without authGeneration fails, and before a successful initialize, prepareView
        // is refused as not_initialized.
        assertEquals("native_error", host.call("initialize", args("appId", "app")).errorCode);
        assertEquals("not_initialized", host.call("prepareView", args("token", 1)).errorCode);
        initialize(1);
        assertEquals(com.zb.live.sdk.LiveTheme.DARK, LiveSDK.INSTANCE.getTheme());
        Object config = LiveSDK.INSTANCE.getConfig();
        initialize(1);
        assertSame("same generation keeps the config", config, LiveSDK.INSTANCE.getConfig());
        embed(3);
        // A new generation while container 3 is embedded is refused, and the earlier config object
        // stays.
        FlutterHost.Reply refused = host.call("initialize", args("authGeneration", 2L));
        assertEquals("container_open", refused.errorCode);
        assertSame(config, LiveSDK.INSTANCE.getConfig());
    }

    @Test
    public void openRepliesWhenTheContainerActivityIsDestroyed() {
        initialize(1);
        // open without a token fails. openBottomTabs starts LiveContainerActivity and leaves its
        // reply pending.
        assertEquals("native_error", host.call("open", args()).errorCode);
        FlutterHost.Reply open = host.call("openBottomTabs", args("token", 5));
        assertTrue(host.container() instanceof LiveContainerActivity);
        assertFalse(open.done);
        assertNull("a second open is a no-op while the token is held", host.call("open", args("token", 6)).errorCode);
        // Closing the held token destroys the activity. That completes the pending open reply
        // without error, and fullscreen reads false afterwards.
        host.call("close", args("token", 5));
        assertNull(host.container());
        assertTrue(open.done);
        assertNull(open.errorCode);
        assertEquals(false, ((Map<?, ?>) host.call("inspectContainer", null).value).get("fullscreen"));
    }

    @Test
    public void embeddedContainerHoldsTheWebViewOnce() {
        initialize(1);
        WebView webView = embed(4);
        assertNotNull(webView);
        Map<?, ?> state = (Map<?, ?>) host.call("inspectContainer", null).value;
        assertEquals(true, state.get("attached"));
        assertEquals(4L, state.get("token"));
        // A second createView for the held token gets an empty view, since the one WebView stays
        // in the first container.
        PlatformView again = host.createView(args("token", 4));
        assertEquals(0, ((ViewGroup) again.getView()).getChildCount());
        // Deactivating shows as active false. disposeView releases the token, so attached is false
        // and token null.
        host.call("setViewActive", args("token", 4, "active", false));
        assertEquals(false, ((Map<?, ?>) host.call("inspectContainer", null).value).get("active"));
        host.call("disposeView", args("token", 4));
        state = (Map<?, ?>) host.call("inspectContainer", null).value;
        assertEquals(false, state.get("attached"));
        assertNull(state.get("token"));
    }

    @Test
    public void inspectContainerReadsTheRoute() {
        initialize(1);
        WebView webView = embed(2);
        // The page is the path inside the URL fragment with its query dropped: #/recharge?from=tab
        // gives /recharge. A URL without a fragment gives "".
        webView.loadUrl("https://h5.test/index.html#/recharge?from=tab");
        assertEquals("/recharge", ((Map<?, ?>) host.call("inspectContainer", null).value).get("page"));
        webView.loadUrl("https://h5.test/index.html");
        assertEquals("", ((Map<?, ?>) host.call("inspectContainer", null).value).get("page"));
    }

    @Test
    public void handleBackAndCloseActOnTheHeldToken() {
        initialize(1);
        WebView webView = embed(2);
        // Without history handleBack answers false. With history it goes back only for the held
        // token 2, not for 3, and calls goBack exactly once.
        assertEquals(false, host.call("handleBack", args("token", 2)).value);
        shadowOf(webView).setCanGoBack(true);
        assertEquals(false, host.call("handleBack", args("token", 3)).value);
        assertEquals(true, host.call("handleBack", args("token", 2)).value);
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        // For an embedded container, close is passed on to Dart as onRequestClose.
        host.call("close", args("token", 2));
        assertEquals("onRequestClose", last().method);
    }

    @Test
    public void rechargeWithTheHeldTokenWaitsForThePage() {
        initialize(1);
        host.call("open", args("token", 5));
        // openRecharge stays pending until the page is ready. Idling eleven seconds passes its
        // timeout, which answers view_not_ready.
        FlutterHost.Reply recharge = host.call("openRecharge", args("token", 5));
        assertFalse(recharge.done);
        ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
        assertEquals("view_not_ready", recharge.errorCode);
        // A request still pending when the container closes is answered container_closed instead.
        FlutterHost.Reply closed = host.call("openRecharge", args("token", 5));
        host.call("close", args("token", 5));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("container_closed", closed.errorCode);
    }

    @Test
    public void containerEventsReachDartWithTheToken() {
        initialize(1);
        // Events raised while no token is held are dropped.
        host.plugin.onModeChanged("room");
        assertTrue("no token, no event", host.toDart.stream().noneMatch(call -> call.method.equals("onModeChanged")));
        embed(9);
        // Once token 9 is held, events carry it and enum values are sent in lowercase: NEXT
        // becomes next, SECONDARY becomes secondary.
        host.plugin.onHostTabSwitchRequested(LiveTabDirection.NEXT);
        assertEquals("next", ((Map<?, ?>) last().arguments).get("direction"));
        assertEquals(9L, ((Map<?, ?>) last().arguments).get("token"));
        host.plugin.onPageLevelChanged(PageLevel.SECONDARY);
        assertEquals("secondary", ((Map<?, ?>) last().arguments).get("level"));
        host.plugin.willExitSecondary();
        assertEquals("willExitSecondary", last().method);
    }

    /**
     * Throws IndexOutOfBoundsException if nothing has been sent to Dart yet.
     */
    private MethodCall last() {
        List<MethodCall> calls = host.toDart;
        return calls.get(calls.size() - 1);
    }
}
