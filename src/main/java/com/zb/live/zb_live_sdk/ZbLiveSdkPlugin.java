/*
 * Bridges a Flutter method channel and platform view to the native live SDK, keeping at most one
 * open container, identified by a Dart-supplied token. Calls reach onMethodCall: "initialize"
 * builds the config and assertion fetcher, "prepareView" reserves a token that createContainer
 * then consumes to build an EmbeddedContainer, and the "open" methods reserve a token and keep
 * their Result pending until the fullscreen LiveContainerActivity is destroyed. Application
 * lifecycle callbacks track that activity, and SDK callbacks are forwarded to Dart tagged with the
 * current token. The fields token, prepared, openResult, embedded and fullscreen are shared state
 * that finishOpen, disposeView and EmbeddedContainer.dispose clear together.
 */
package com.zb.live.zb_live_sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.auth.AssertionFetcher;

import com.zb.live.sdk.LiveConfig;
import com.zb.live.sdk.LiveContainerActivity;
import com.zb.live.sdk.LiveContainerCallback;
import com.zb.live.sdk.LiveSDK;
import com.zb.live.sdk.LiveTabDirection;
import com.zb.live.sdk.LiveTheme;

import app.snapshot.EmbedMode;
import api.StartPage;
import app.snapshot.PageLevel;
import api.PresentationMode;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Flutter Android bridge over the native live SDK.
 *
 * Embedded pages are hosted in a fragment added to the FragmentActivity,
 * with the SDK fragment placed in that host's child FragmentManager.
 */
public final class ZbLiveSdkPlugin implements FlutterPlugin, ActivityAware,
        MethodCallHandler, LiveContainerCallback, Application.ActivityLifecycleCallbacks {

    /**
     * Set in onAttachedToEngine and nulled on engine detach; event() drops outgoing events while
     * it is null.
     */
    @Nullable private MethodChannel channel;
    @Nullable private Context context;
    @Nullable private Application application;
    @Nullable private Activity activity;
    @Nullable private LiveConfig config;
    @Nullable private AssertionFetcher assertionProvider;
    /**
     * Token of the one open container, embedded or fullscreen; while non-null, prepareView and new
     * opens are refused, and every event sent to Dart carries it.
     */
    @Nullable private Long token;
    /**
     * Token reserved by prepareView that createContainer has not yet consumed; createContainer
     * clears it, so only the first platform view created for a token gets the real container.
     */
    @Nullable private Long prepared;
    /**
     * Pending Result of an open, openBottomTabs or openRecharge call; only finishOpen completes
     * it, and while it is set disposeView is ignored.
     */
    @Nullable private Result openResult;
    @Nullable private EmbeddedContainer embedded;
    /**
     * The LiveContainerActivity recorded by onActivityCreated while an open call is pending.
     */
    @Nullable private Activity fullscreen;
    /**
     * Last theme given to initialize; parseTheme falls back to it when a call has no "theme"
     * argument.
     */
    private LiveTheme theme = LiveTheme.LIGHT;
    /**
     * Used to post work to the main thread: deferred fragment cleanup, open completion and
     * recharge polling.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        // The application context is cast to Application so activity lifecycle callbacks can be
        // registered, which is how the fullscreen container activity is noticed.
        application = (Application) context;
        application.registerActivityLifecycleCallbacks(this);
        channel = new MethodChannel(binding.getBinaryMessenger(), "zb_live_sdk/business");
        channel.setMethodCallHandler(this);
        // Creation arguments from Dart are decoded with the standard codec and handed to
        // createContainer as a Map.
        binding.getPlatformViewRegistry().registerViewFactory(
                "zb_live_sdk/container", new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    @Override
                    public PlatformView create(Context context, int viewId, Object args) {
                        return createContainer((Map<?, ?>) args);
                    }
                });
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Teardown runs before finishOpen; finishOpen nulls fullscreen, so the later
        // onActivityDestroyed for the finished activity returns early instead of completing the
        // open a second time.
        if (embedded != null) embedded.dispose();
        if (fullscreen != null) fullscreen.finish();
        // A pending open fails with code "engine_detached" instead of never completing.
        finishOpen("engine_detached");
        LiveSDK.setContainerCallback(null);
        application.unregisterActivityLifecycleCallbacks(this);
        if (assertionProvider != null) assertionProvider.close();
        channel.setMethodCallHandler(null);
        channel = null;
        activity = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Host fragments the FragmentManager restored from saved state have no container to show
        // in, so they are removed after this attach.
        removeRestoredHosts();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        removeRestoredHosts();
        // Re-adds the fragments that onDetachedFromActivityForConfigChanges removed, now under the
        // new activity's FragmentManager.
        if (embedded != null) embedded.attachFragment();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the fragments are removed here; the EmbeddedContainer and token survive the
        // configuration change.
        if (embedded != null) embedded.detachFragment();
        activity = null;
    }

    @Override
    public void onDetachedFromActivity() {
        // A full detach disposes the container, which also releases the token if it still matches.
        if (embedded != null) embedded.dispose();
        activity = null;
    }

    /**
     * Example: prepareView with token 7 sets prepared and token to 7; a view created with token 7
     * passes the check, clears prepared and gets the real container, while a second view with
     * token 7 now fails the check and gets an empty placeholder.
     */
    private PlatformView createContainer(Map<?, ?> params) {
        Long requested = number(params, "token");
        if (requested == null || !requested.equals(prepared)
                || !requested.equals(token)) {
            return new PlatformView() {
                private final FrameLayout placeholder = new FrameLayout(context);
                @Override public View getView() { return placeholder; }
                @Override public void dispose() {}
            };
        }
        // Cleared before building so the same token can never produce two containers.
        prepared = null;
        embedded = new EmbeddedContainer(params);
        embedded.attachFragment();
        return embedded;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        Object rawArguments = call.arguments;
        // Non-map arguments are treated as an empty map, so the helper readers return null or
        // their fallbacks.
        Map<?, ?> params = rawArguments instanceof Map ? (Map<?, ?>) rawArguments : new HashMap<>();
        Long requestedToken = number(params, "token");
        try {
            switch (call.method) {
                case "initialize": {
                    // authGeneration is required; when it equals the current provider's generation
                    // the provider and config are reused and only the theme changes, otherwise a
                    // new fetcher and config are built.
                    Long authGeneration = number(params, "authGeneration");
                    if (authGeneration == null) {
                        throw new IllegalArgumentException("Missing authentication generation");
                    }
                    boolean sameAuth = assertionProvider != null
                            && assertionProvider.authGeneration == authGeneration;
                    // A new authentication generation is refused while a container is open,
                    // reported to Dart with code "container_open".
                    if (token != null && !sameAuth) {
                        throw new IllegalStateException("container_open");
                    }
                    AssertionFetcher provider = sameAuth
                            ? assertionProvider
                            : new AssertionFetcher(channel, authGeneration);
                    LiveConfig nextConfig = sameAuth
                            ? config
                            : new LiveConfig(string(params, "appId", ""),
                            string(params, "hostUid", ""), string(params, "apiBaseUrl", ""),
                            bool(params, "debuggable", false),
                            LiveSDK.poolConfig(params.get("pool") instanceof Map ? (Map<?, ?>) params.get("pool") : null),
                            provider,
                            string(params, "loginOrigin", ""),
                            bool(params, "seamlessEnter", true));
                    theme = parseTheme(params);
                    LiveSDK.initialize(context, nextConfig, theme);
                    LiveSDK.setContainerCallback(this);
                    // The old provider is closed and the fields replaced only after
                    // LiveSDK.initialize returns, so if initialize throws, config and
                    // assertionProvider keep their previous values.
                    if (!sameAuth && assertionProvider != null)
                        assertionProvider.close();
                    assertionProvider = provider;
                    config = nextConfig;
                    result.success(null);
                    return;
                }
                case "inspectContainer": {
                    Map<String, Object> state = new HashMap<>();
                    // Attached means the SDK fragment is added and has created its view.
                    boolean attached = embedded != null && embedded.sdkFragment != null
                            && embedded.sdkFragment.isAdded()
                            && embedded.sdkFragment.getView() != null;
                    state.put("attached", attached);
                    state.put("active", embedded != null && embedded.active);
                    state.put("fullscreen", fullscreen != null);
                    state.put("token", token);
                    WebView inspectWebView = currentWebView();
                    // The document counts as ready when the WebView has a URL other than
                    // about:blank and reports 100 percent progress.
                    state.put("documentReady", inspectWebView != null
                            && inspectWebView.getUrl() != null
                            && !"about:blank".equals(inspectWebView.getUrl())
                            && inspectWebView.getProgress() == 100);
                    String url = inspectWebView == null ? null : inspectWebView.getUrl();
                    // The page is the hash route without its query; for a URL ending in
                    // "#/recharge?x=1" it is "/recharge", and a URL with no '#' gives "".
                    state.put("page", url == null || !url.contains("#") ? "" :
                            url.substring(url.indexOf('#') + 1).split("\\?")[0]);
                    result.success(state);
                    return;
                }
                case "setViewActive":
                    // A call with a stale or missing token is ignored but still succeeds; a
                    // missing "active" argument means true.
                    if (requestedToken != null && requestedToken.equals(token)) {
                        if (embedded != null) {
                            embedded.setActive(bool(params, "active", true));
                        }
                    }
                    result.success(null);
                    return;
                case "disposeView":
                    // Ignored while an open call is pending, since that container is closed
                    // through finishOpen instead; a match also cancels any outstanding assertion
                    // requests.
                    if (requestedToken != null && requestedToken.equals(token)
                            && openResult == null) {
                        if (embedded != null) embedded.dispose();
                        embedded = null;
                        prepared = null;
                        token = null;
                        if (assertionProvider != null) assertionProvider.cancelAll();
                    }
                    result.success(null);
                    return;
                case "prepareView":
                    // Checks run in this order: initialized, no container open, a FragmentActivity
                    // host, then a token present.
                    requireInitialized();
                    if (token != null) throw new IllegalStateException("container_open");
                    if (!(requireActivity() instanceof FragmentActivity)) {
                        result.error("fragment_activity_required",
                                "LiveSdkView requires MainActivity to extend FlutterFragmentActivity",
                                null);
                        return;
                    }
                    if (requestedToken == null) {
                        throw new IllegalArgumentException("Missing view token");
                    }
                    // Both fields are set so createContainer can verify the view it is asked to
                    // build.
                    prepared = requestedToken;
                    token = requestedToken;
                    result.success(null);
                    return;
                case "getWalletBalance":
                    requireInitialized();
                    // The result is completed from the SDK callback. A failed query is reported
                    // with the SDK's code and message; a null balance is reported as zeros.
                    LiveSDK.getWalletBalance((code, message, balance) -> {
                        if (code != 0) {
                            result.error(String.valueOf(code), message, null);
                            return;
                        }
                        Map<String, Object> value = new HashMap<>();
                        value.put("diamond", balance == null ? 0L : balance.getDiamond());
                        value.put("diamondDebt", balance == null ? 0L : balance.getDiamondDebt());
                        result.success(value);
                    });
                    // The Result is left for the SDK callback to complete.
                    return;
                case "open":
                case "openBottomTabs":
                case "openRecharge": {
                    requireInitialized();
                    Activity host = requireActivity();
                    // With a container already open, only openRecharge with the matching token
                    // does anything; the other methods, or a mismatched token, just succeed.
                    if (token != null) {
                        if ("openRecharge".equals(call.method)
                                && token.equals(requestedToken)) {
                            if (openResult != null) {
                                // For a fullscreen container the recharge page is opened by
                                // changing the route of the existing WebView, polling up to 10
                                // seconds for it to be ready.
                                navigateRecharge(requestedToken, result,
                                        SystemClock.uptimeMillis() + 10_000);
                                return;
                            } else if (embedded != null
                                    && "embedded".equals(string(embedded.creationParams,
                                    "secondaryPresentation", ""))) {
                                // Embedded secondary presentation: navigate inside
                                // the existing page instead of opening an Activity.
                                navigateRecharge(requestedToken, result,
                                        SystemClock.uptimeMillis() + 10_000);
                                return;
                            } else {
                                // Otherwise recharge is launched as a separate SDK screen on top
                                // of the embedded page.
                                LiveSDK.openRecharge(host, parseTheme(params));
                            }
                        }
                        result.success(null);
                        return;
                    }
                    if (requestedToken == null) {
                        throw new IllegalArgumentException("Missing container token");
                    }
                    // token and openResult are set before launching so onActivityCreated, which
                    // checks openResult, records the container activity; on a launch failure both
                    // are reset and the error goes to the outer catch.
                    token = requestedToken;
                    openResult = result;
                    try {
                        if ("open".equals(call.method)) {
                            LiveSDK.open(host, parseTheme(params));
                        } else if ("openBottomTabs".equals(call.method)) {
                            LiveSDK.openBottomTabs(host, parseTheme(params));
                        } else {
                            LiveSDK.openRecharge(host, parseTheme(params));
                        }
                    } catch (Exception error) {
                        token = null;
                        openResult = null;
                        throw error;
                    }
                    // The Result stays pending until finishOpen completes it.
                    return;
                }
                case "handleBack":
                    // False for a missing or stale token; otherwise the SDK reports whether it
                    // consumed the back press.
                    result.success(requestedToken != null
                            && requestedToken.equals(token)
                            && LiveSDK.handleBack());
                    return;
                case "close":
                    if (requestedToken != null && requestedToken.equals(token)) {
                        LiveSDK.close();
                    }
                    result.success(null);
                    return;
                default:
                    result.notImplemented();
            }
        } catch (Exception error) {
            // IllegalStateException messages such as "container_open", "no_activity" and
            // "not_initialized" become the error code; other exceptions, including
            // missing-argument errors, become "native_error".
            result.error(error instanceof IllegalStateException
                    ? error.getMessage() : "native_error",
                    "Native SDK operation failed: " + call.method, null);
        }
    }

    @Override
    public void onActivityCreated(Activity created, Bundle savedInstanceState) {
        // Only the first LiveContainerActivity created while an open is pending is recorded.
        if (openResult != null && fullscreen == null
                && created instanceof LiveContainerActivity) {
            fullscreen = created;
        }
    }

    @Override
    public void onActivityDestroyed(Activity destroyed) {
        if (destroyed != fullscreen) return;
        fullscreen = null;
        // On a configuration change fullscreen is cleared but the open stays pending, so the
        // recreated activity passes the check in onActivityCreated and is recorded again; only a
        // real finish completes the open.
        if (!destroyed.isChangingConfigurations()) {
            // Posted so the open completes after the lifecycle callback returns.
            main.post(() -> finishOpen(null));
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onRequestClose() { event("onRequestClose"); }
    @Override
    public void onHostTabSwitchRequested(LiveTabDirection direction) {
        valueEvent("onHostTabSwitchRequested", "direction",
                direction == LiveTabDirection.NEXT ? "next" : "previous");
    }
    @Override
    public void onModeChanged(String mode) {
        valueEvent("onModeChanged", "mode", mode);
    }
    @Override
    public void onPageLevelChanged(PageLevel level) {
        valueEvent("onPageLevelChanged", "level",
                level == PageLevel.SECONDARY ? "secondary" : "primary");
    }
    @Override
    public void didEnterSecondary() { event("didEnterSecondary"); }
    @Override
    public void didExitSecondary() { event("didExitSecondary"); }
    @Override
    public void willEnterSecondary() { event("willEnterSecondary"); }
    @Override
    public void willExitSecondary() { event("willExitSecondary"); }

    /**
     * Does nothing when no open is pending; otherwise clears the container state and cancels
     * outstanding assertion requests before completing, with success for a null error and the
     * given code otherwise.
     */
    private void finishOpen(@Nullable String error) {
        Result pending = openResult;
        if (pending == null) return;
        openResult = null;
        fullscreen = null;
        token = null;
        if (assertionProvider != null) assertionProvider.cancelAll();
        if (error == null) {
            pending.success(null);
        } else {
            pending.error(error, "Native container detached", null);
        }
    }

    /**
     * Example: with deadline now plus 10000 ms and a 100 ms retry, the WebView gets about 100
     * checks; if the token changes in between, the call fails with "container_closed".
     */
    private void navigateRecharge(Long requested, Result result, long deadline) {
        if (!requested.equals(token)) {
            result.error("container_closed", "Container was closed", null);
            return;
        }
        WebView webView = currentWebView();
        if (webView == null || webView.getUrl() == null
                || "about:blank".equals(webView.getUrl())
                || webView.getProgress() != 100) {
            if (SystemClock.uptimeMillis() >= deadline) {
                result.error("view_not_ready",
                        "Recharge container is not ready", null);
                return;
            }
            // The same Result and deadline are carried into each retry, so the Result is completed
            // exactly once.
            main.postDelayed(() -> navigateRecharge(requested, result, deadline), 100);
            return;
        }
        // Navigation only changes the hash route, and the call succeeds once the script has run,
        // whatever value it returns.
        webView.evaluateJavascript("location.hash='#/recharge';",
                value -> result.success(null));
    }

    /**
     * Looks in the fullscreen activity's content view when one is recorded, otherwise in the
     * embedded container.
     */
    @Nullable private WebView currentWebView() {
        View root;
        if (fullscreen != null) {
            root = fullscreen.findViewById(android.R.id.content);
        } else {
            root = embedded == null ? null : embedded.container;
        }
        if (root == null) return null;
        // The WebView id is looked up by resource name at runtime; a result of 0 means no such id,
        // and the method returns null.
        int id = context.getResources().getIdentifier(
                "live_webview", "id", context.getPackageName());
        View candidate = id == 0 ? null : root.findViewById(id);
        return candidate instanceof WebView ? (WebView) candidate : null;
    }

    private Activity requireActivity() {
        if (activity == null) throw new IllegalStateException("no_activity");
        return activity;
    }

    private void requireInitialized() {
        if (config == null) throw new IllegalStateException("not_initialized");
    }

    private LiveTheme parseTheme(Map<?, ?> params) {
        // Only "dark" selects DARK; any other string selects LIGHT, and a missing key falls back
        // to the current default theme.
        return "dark".equals(string(params, "theme",
                theme == LiveTheme.DARK ? "dark" : "light"))
                ? LiveTheme.DARK : LiveTheme.LIGHT;
    }

    private void removeRestoredHosts() {
        // Remove host fragments restored by the FragmentManager, except the
        // one owned by the current embedded container.
        Activity expected = activity;
        // Posted so fragments restored during activity creation are present; skipped if the
        // activity changed meanwhile, isn't a FragmentActivity, or has already saved its state.
        main.post(() -> {
            if (activity != expected || !(activity instanceof FragmentActivity)) return;
            FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            if (manager.isStateSaved()) return;
            for (Fragment fragment : manager.getFragments()) {
                if (fragment instanceof SdkHostFragment) {
                    // The host owned by the live container is kept, so a reattach does not remove
                    // the fragment just added.
                    if (embedded != null && fragment == embedded.hostFragment) continue;
                    manager.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
                }
            }
        });
    }

    private void valueEvent(String event, String name, String value) {
        Map<String, Object> data = new HashMap<>();
        data.put(name, value);
        event(event, data);
    }
    private void event(String event) { event(event, new HashMap<>()); }
    private void event(String event, Map<String, Object> data) {
        if (channel == null || token == null) return;
        // The data map is copied, then the current token is added so Dart can ignore events for
        // another container.
        Map<String, Object> payload = new HashMap<>(data);
        payload.put("token", token);
        channel.invokeMethod(event, payload);
    }

    private static Long number(Map<?, ?> params, String key) {
        Object value = params.get(key);
        // Any Number is narrowed to long, so 3.9 becomes 3; anything else, including a missing
        // key, gives null.
        return value instanceof Number ? ((Number) value).longValue() : null;
    }
    private static boolean bool(Map<?, ?> params, String key, boolean fallback) {
        Object value = params.get(key);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }
    private static String string(Map<?, ?> params, String key, String fallback) {
        Object value = params.get(key);
        return value instanceof String ? (String) value : fallback;
    }

    /**
     * Empty fragment whose child FragmentManager holds the SDK fragment; restored SDK fragments
     * are never rebuilt from saved state.
     */
    public static final class SdkHostFragment extends Fragment {
        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            // Restored SDK fragments are replaced by plain Fragments; the
            // factory is set before super.onCreate restores the children.
            getChildFragmentManager().setFragmentFactory(new FragmentFactory() {
                @NonNull
                @Override
                public Fragment instantiate(@NonNull ClassLoader classLoader, @NonNull String className) {
                    // Fragments under this package prefix are instantiated as plain Fragments so
                    // restoring them does not run SDK code without its container.
                    if (className.startsWith("com.zb.live."))
                        return new Fragment();
                    return super.instantiate(classLoader, className);
                }
            });
            super.onCreate(savedInstanceState);
            // Drop any children restored from saved state.
            FragmentTransaction hide = getChildFragmentManager().beginTransaction();
            for (Fragment child : getChildFragmentManager().getFragments()) {
                hide.remove(child);
            }
            hide.commitNowAllowingStateLoss();
        }

        @NonNull
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // A generated id is needed because the SDK fragment is added to this view by id;
            // saving is disabled so no view state is restored into it.
            FrameLayout view = new FrameLayout(requireContext());
            view.setId(View.generateViewId());
            view.setSaveEnabled(false);
            return view;
        }
    }

    /**
     * Platform view for one embedded container: a FrameLayout that receives the host fragment's
     * view once it is attached to a window, with the SDK fragment inside the host.
     */
    public final class EmbeddedContainer implements PlatformView {
        public final long token;
        public final Map<?, ?> creationParams;
        public final FrameLayout container;
        @Nullable public SdkHostFragment hostFragment;
        @Nullable public Fragment sdkFragment;
        @Nullable public FragmentManager childManager;
        public boolean active;
        public boolean disposed;

        public EmbeddedContainer(Map<?, ?> params) {
            creationParams = params;
            // createContainer builds this only after checking that the token is non-null, so
            // unboxing it here cannot fail.
            token = number(params, "token");
            active = bool(params, "active", true);
            container = new FrameLayout(requireActivity());
            container.setId(View.generateViewId());
            container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    // Posted so the fragment transaction runs after the attach pass rather than
                    // inside it.
                    container.post(EmbeddedContainer.this::attachFragment);
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    // Teardown happens in dispose().
                }
            });
            container.addOnLayoutChangeListener(
                    (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        // Pure position changes are ignored; only a change in width or height
                        // triggers the re-layout below.
                        if (right - left == oldRight - oldLeft
                                && bottom - top == oldBottom - oldTop) {
                            return;
                        }
                        // Posted and guarded by disposed, since the container may be disposed
                        // before the post runs.
                        container.post(() -> {
                            if (disposed) return;
                            // Re-measure and lay out the container at its new size.
                            container.measure(
                                    View.MeasureSpec.makeMeasureSpec(
                                            container.getWidth(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(
                                            container.getHeight(), View.MeasureSpec.EXACTLY));
                            container.layout(container.getLeft(), container.getTop(),
                                    container.getRight(), container.getBottom());
                        });
                    });
        }

        @Override
        public View getView() {
            return container;
        }

        public void attachFragment() {
            // Attach only once the container is attached to a window.
            if (disposed || sdkFragment != null || !container.isAttachedToWindow()
                    || !(activity instanceof FragmentActivity)) return;
            FragmentManager parent = ((FragmentActivity) activity)
                    .getSupportFragmentManager();
            try {
                // Add an empty host fragment, then place the SDK fragment in
                // the host's child FragmentManager.
                hostFragment = new SdkHostFragment();
                // commitNow is needed so the host's view exists for requireView on the next line.
                parent.beginTransaction().add(hostFragment, "zb_flutter_" + token).commitNow();
                container.addView(hostFragment.requireView(),
                        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                childManager = hostFragment.getChildFragmentManager();
                PresentationMode presentationMode = PresentationMode.AUTOMATIC;
                // "embedded" and "fullScreen" select those modes; any other value keeps AUTOMATIC.
                if ("embedded".equals(string(creationParams,
                        "secondaryPresentation", ""))) {
                    presentationMode = PresentationMode.EMBEDDED;
                }
                if ("fullScreen".equals(string(creationParams,
                        "secondaryPresentation", ""))) {
                    presentationMode = PresentationMode.FULL_SCREEN;
                }
                // page "recharge" starts at RECHARGE, otherwise HOME; embedMode "topTabs" selects
                // TOP_TABS, otherwise BOTTOM_TABS.
                sdkFragment = LiveSDK.createFragment(parseTheme(creationParams),
                        "recharge".equals(string(creationParams, "page", ""))
                                ? StartPage.RECHARGE : StartPage.HOME,
                        "topTabs".equals(string(creationParams, "embedMode", ""))
                                ? EmbedMode.TOP_TABS : EmbedMode.BOTTOM_TABS,
                        presentationMode);
                FragmentTransaction transaction = childManager.beginTransaction()
                        .add(hostFragment.requireView().getId(), sdkFragment, "business");
                // A container created inactive adds its SDK fragment already hidden.
                if (!active) {
                    transaction.hide(sdkFragment);
                }
                transaction.commitNow();
                container.requestLayout();
            } catch (Exception ignored) {
                try {
                    // Partial state is cleared so sdkFragment is null again and a later
                    // attachFragment can retry; the error is then sent to Dart as "viewError",
                    // which only arrives while a token is set.
                    detachFragment();
                } catch (Exception detachError) {
                }
                Map<String, Object> error = new HashMap<>();
                error.put("code", "native_view_error");
                error.put("message", "Unable to attach native SDK container");
                event("viewError", error);
            }
        }

        public void detachFragment() {
            if (hostFragment != null && hostFragment.isAdded()) {
                FragmentManager parent = hostFragment.getParentFragmentManager();
                // Removal is skipped once the parent has saved state, but the fields and child
                // views are still cleared below.
                if (!parent.isStateSaved()) parent.beginTransaction().remove(hostFragment).commitNowAllowingStateLoss();
            }
            hostFragment = null;
            sdkFragment = null;
            childManager = null;
            container.removeAllViews();
        }

        public void setActive(boolean value) {
            // The value is stored even when it cannot be applied now, so attachFragment hides the
            // fragment later if needed.
            active = value;
            if (disposed || sdkFragment == null || childManager == null
                    || childManager.isStateSaved()) return;
            FragmentTransaction transaction = childManager.beginTransaction();
            if (value) {
                transaction.show(sdkFragment);
            } else {
                transaction.hide(sdkFragment);
            }
            transaction.commitNowAllowingStateLoss();
        }

        @Override
        public void dispose() {
            // Disposal runs once; the plugin's embedded reference and token are released only if
            // they still belong to this container, so a stale dispose leaves a newer container
            // alone.
            if (disposed) return;
            disposed = true;
            detachFragment();
            if (embedded == this) embedded = null;
            if (Long.valueOf(token).equals(ZbLiveSdkPlugin.this.token)) {
                ZbLiveSdkPlugin.this.token = null;
                prepared = null;
            }
        }
    }
}
